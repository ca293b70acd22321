-- Tables of DefaultSQLPersister (com.valvalia.util.mangler).
CREATE TABLE mangler_vendor (
    vendor_name   VARCHAR2(64) PRIMARY KEY,
    abbreviation  VARCHAR2(16) NOT NULL
);

CREATE TABLE mangler_abbreviation (
    word          VARCHAR2(64) PRIMARY KEY,
    abbreviation  VARCHAR2(16) NOT NULL
);

CREATE TABLE mangler_mapping (
    mangling_context  VARCHAR2(255) NOT NULL,
    full_name         VARCHAR2(1000) NOT NULL,
    alias             VARCHAR2(64) NOT NULL,
    PRIMARY KEY (mangling_context, full_name)
);
