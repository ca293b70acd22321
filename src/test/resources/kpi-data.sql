INSERT INTO wmn_hierarchy_type VALUES ('STD');
INSERT INTO wmn_entity VALUES (1, 'Cell', 'CELL_DIM', 'CELL_V');
INSERT INTO wmn_entity VALUES (2, 'RadioCarrier', 'RC_DIM', 'RC_V');
INSERT INTO wmn_key VALUES (1, 'cell_id');
INSERT INTO wmn_entity_key VALUES (1, 1, 1);
INSERT INTO wmn_entity_relation VALUES (1, 'Carrier', 1, 2, 'Y');
INSERT INTO wmd_dict_table VALUES (10, 'CELL_STATS', 'Y', 7);
INSERT INTO wmd_field_def VALUES (1, NULL, 'NUMBER', 'S');
INSERT INTO wmd_field_def VALUES (2, NULL, 'NUMBER', 'S');
INSERT INTO wmd_dict_field VALUES (1, 1, 'calls', 'CALLS', 10, 0);
INSERT INTO wmd_dict_field VALUES (2, 1, 'drops', 'DROPS', 10, 0);
-- drop_rate: one vendor-neutral calculation, parsed for sum (S) and max (C)
INSERT INTO wmd_field_def VALUES (100, 'N', 'NUMBER', 'S');
INSERT INTO wmd_kpi_cache VALUES (1, 100, 'drop_rate', 'drop_rate', 0, '{drops} * 100');
INSERT INTO wmd_kpi_cache_expr VALUES (100, 'S', '{drops} * 100');
INSERT INTO wmd_kpi_cache_expr VALUES (100, 'C', '{drops} * 1000');
INSERT INTO vmm_tp_field_mapping VALUES ('uuid-100', 100);
-- g: a calculation for vendors 0, 3 and 5
INSERT INTO wmd_field_def VALUES (101, 'N', 'NUMBER', 'S');
INSERT INTO wmd_kpi_cache VALUES (1, 101, 'g.v0', 'g', 0, '{calls}');
INSERT INTO wmd_kpi_cache VALUES (1, 101, 'g.v3', 'g', 3, '{calls} * 3');
INSERT INTO wmd_kpi_cache VALUES (1, 101, 'g.v5', 'g', 5, '{calls} * 5');
-- avail has data availability itself, avail_ref through the group KPI avail
INSERT INTO wmd_field_def VALUES (102, 'U', 'NUMBER', 'S');
INSERT INTO wmd_kpi_cache VALUES (1, 102, 'avail', 'avail', 0, 'dataAvailKPI({^drop_rate})');
INSERT INTO wmd_kpi_cache VALUES (1, 102, 'avail_ref', 'avail_ref', 0, '{*avail} * 2');
-- broken: a cached expression that does not parse
INSERT INTO wmd_field_def VALUES (103, 'N', 'NUMBER', 'S');
INSERT INTO wmd_kpi_cache VALUES (1, 103, 'broken', 'broken', 0, '{calls} >');
INSERT INTO wmd_kpi_cache_expr VALUES (103, 'S', '{calls} >');
INSERT INTO wmd_udc_def VALUES (TIMESTAMP '2026-01-01 00:00:00');
