-- Tables of WmLiteDictionary (com.jalnorex.common.expressions.dictionary).
CREATE TABLE wm_entity (
    entity_id          NUMBER(10) PRIMARY KEY,
    entity_name        VARCHAR2(64) NOT NULL,
    entity_table_name  VARCHAR2(64),
    entity_view_name   VARCHAR2(64)
);

CREATE TABLE wm_key (
    key_id    NUMBER(10) PRIMARY KEY,
    key_name  VARCHAR2(64) NOT NULL
);

CREATE TABLE wm_entity_key (
    entity_id  NUMBER(10) NOT NULL,
    key_id     NUMBER(10) NOT NULL,
    ordinal    NUMBER(5) NOT NULL
);

CREATE TABLE wm_entity_relation (
    relation_id     NUMBER(10) PRIMARY KEY,
    relation_name   VARCHAR2(64) NOT NULL,
    from_entity_id  NUMBER(10) NOT NULL,
    to_entity_id    NUMBER(10) NOT NULL,
    cardinality     NUMBER(5),
    is_parent       CHAR(1) NOT NULL
);

CREATE TABLE wm_entity_relation_keys (
    relation_id  NUMBER(10) NOT NULL,
    key_id       NUMBER(10) NOT NULL
);

CREATE TABLE wm_table (
    table_id        NUMBER(10) PRIMARY KEY,
    table_name      VARCHAR2(64) NOT NULL,
    is_time_series  CHAR(1) NOT NULL,
    frequency_id    NUMBER(10)
);

CREATE TABLE wm_table_column (
    column_id    NUMBER(10) PRIMARY KEY,
    table_id     NUMBER(10) NOT NULL,
    column_name  VARCHAR2(64) NOT NULL
);

CREATE TABLE wm_calc (
    calc_id      NUMBER(10) PRIMARY KEY,
    calc_source  VARCHAR2(4000) NOT NULL
);

-- A field is a calculation when calc_id is set. Either kind needs a column_id: the field query
-- joins wm_table to the column without an outer join.
CREATE TABLE wm_field (
    entity_id          NUMBER(10) NOT NULL,
    field_name         VARCHAR2(255) NOT NULL,
    calc_id            NUMBER(10),
    column_id          NUMBER(10),
    time_aggregator    VARCHAR2(16),
    entity_aggregator  VARCHAR2(16) NOT NULL
);
