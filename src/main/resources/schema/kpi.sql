-- Tables of the KPI dictionary, WmProspectDictionary and its base WmBaseDbDictionary.
-- hierarchy_type 'NC' means entity keys are not loaded.
CREATE TABLE wmn_hierarchy_type (
    hierarchy_type  VARCHAR2(16) NOT NULL
);

CREATE TABLE wmn_entity (
    entity_id          NUMBER(10) PRIMARY KEY,
    entity_name        VARCHAR2(64) NOT NULL,
    entity_table_name  VARCHAR2(64),
    entity_view_name   VARCHAR2(64)
);

CREATE TABLE wmn_key (
    key_id    NUMBER(10) PRIMARY KEY,
    key_name  VARCHAR2(64) NOT NULL
);

CREATE TABLE wmn_entity_key (
    entity_id  NUMBER(10) NOT NULL,
    key_id     NUMBER(10) NOT NULL,
    ordinal    NUMBER(5) NOT NULL
);

CREATE TABLE wmn_entity_relation (
    relation_id     NUMBER(10) PRIMARY KEY,
    relation_name   VARCHAR2(64) NOT NULL,
    from_entity_id  NUMBER(10) NOT NULL,
    to_entity_id    NUMBER(10) NOT NULL,
    is_parent       CHAR(1) NOT NULL
);

CREATE TABLE wmn_entity_relation_keys (
    relation_id  NUMBER(10) NOT NULL,
    key_id       NUMBER(10) NOT NULL
);

-- field_type 'U' marks a user-defined KPI; field_aggregator is an AggregationType id.
CREATE TABLE wmd_field_def (
    field_id          NUMBER(10) PRIMARY KEY,
    field_type        CHAR(1),
    datatype          VARCHAR2(32),
    field_aggregator  CHAR(1) NOT NULL
);

CREATE TABLE wmd_dict_table (
    table_id        NUMBER(10) PRIMARY KEY,
    table_name      VARCHAR2(64) NOT NULL,
    is_time_series  CHAR(1) NOT NULL,
    frequency_id    NUMBER(10)
);

CREATE TABLE wmd_dict_field (
    field_id      NUMBER(10) NOT NULL,
    entity_id     NUMBER(10) NOT NULL,
    field_name    VARCHAR2(255) NOT NULL,
    table_column  VARCHAR2(64),
    table_id      NUMBER(10),
    vendor_id     NUMBER(10)
);

-- One row per vendor's calculation of a KPI; vn_field_name groups the vendors of one KPI.
CREATE TABLE wmd_kpi_cache (
    entity_id      NUMBER(10) NOT NULL,
    field_id       NUMBER(10) NOT NULL,
    field_name     VARCHAR2(255) NOT NULL,
    vn_field_name  VARCHAR2(255) NOT NULL,
    vendor_id      NUMBER(10),
    expression     VARCHAR2(4000) NOT NULL
);

-- The parsed expression of a KPI for each aggregation id.
CREATE TABLE wmd_kpi_cache_expr (
    field_id    NUMBER(10) NOT NULL,
    aggr_type   CHAR(1) NOT NULL,
    expression  VARCHAR2(4000) NOT NULL
);

CREATE TABLE vmm_tp_field_mapping (
    uuid      VARCHAR2(64) NOT NULL,
    field_id  NUMBER(10) NOT NULL
);

CREATE TABLE wmd_udc_def (
    changed  TIMESTAMP NOT NULL
);
