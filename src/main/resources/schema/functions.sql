-- Function signatures, read by WmLiteDictionary and WmProspectDictionary alike.
-- function_type 'A' is an aggregation; optional_args NULL means any number more.
CREATE TABLE wm_function_signature (
    function_name  VARCHAR2(64) PRIMARY KEY,
    return_type    VARCHAR2(16) NOT NULL,
    min_args       NUMBER(5) NOT NULL,
    optional_args  NUMBER(5),
    function_type  CHAR(1) NOT NULL
);
