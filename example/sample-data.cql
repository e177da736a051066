-- Sample rows for the README's runs
INSERT INTO defaultconfigdata (configname, configvalue) VALUES ('datacenter', 'DC1');
INSERT INTO defaultconfigdata (configname, configvalue) VALUES ('scope', 'NONE');
INSERT INTO clientconfigdata (clientid, dk, clientname, datacenter, emaildomain, scope, isocountrycode, diallingcode)
	VALUES ('C100', 'DK1', 'Acme Travel', 'DC2', 'acme.com,acme.org', 'PILOT', 'US', '1');
INSERT INTO pccconfigdata (pcc, source, datacenter, scope, isocountrycode, diallingcode)
	VALUES ('PCC9', '1S', 'DC3', 'PILOT', 'GB', '44');
INSERT INTO rawmessages (source, recordlocator, datacenter, rawmessage, txndtl, bookingpcc, pnrmodifieddate, enrichmentdate, extractstatus)
	VALUES ('1S', 'ABC123', 'DC2', '<pnr>ABC123</pnr>', 'TX1|DEBUG', 'PCC9', '2026-12-01 10:00:00+0000', '2026-12-01 10:05:00+0000', 'PENDING');
INSERT INTO rawmessages (source, recordlocator, datacenter, rawmessage, txndtl, bookingpcc, pnrmodifieddate, enrichmentdate, extractstatus)
	VALUES ('1A', 'XYZ789', 'DC1', '<pnr>XYZ789</pnr>', 'TX2|INFO', 'PCC7', '2026-12-02 11:00:00+0000', '2026-12-02 11:05:00+0000', 'PENDING');
