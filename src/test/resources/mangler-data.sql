INSERT INTO mangler_vendor VALUES ('Nokia', 'NOK');
INSERT INTO mangler_vendor VALUES ('Ericsson', 'ERI');
INSERT INTO mangler_abbreviation VALUES ('successful', 'succ');
