-- GTR keyspace, its tables and indexes, which can be applied again (no semicolon in comments: statements are split on it)
CREATE KEYSPACE IF NOT EXISTS gtr WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
USE gtr;

-- Property files, one row per key (ProcessPropertyFile)
CREATE TABLE IF NOT EXISTS propertydata (
	propertylist text, propertykey text, propertyvalue text, refreshdate timestamp,
	PRIMARY KEY (propertylist, propertykey));

-- Client properties by client id and dk, then by PCC and source (RETRIEVE-RAW-MSG)
CREATE TABLE IF NOT EXISTS clientconfigdata (
	clientid text, dk text, clientname text, datacenter text, emaildomain text, scope text,
	isocountrycode text, diallingcode text,
	PRIMARY KEY (clientid, dk));
CREATE TABLE IF NOT EXISTS pccconfigdata (
	pcc text, source text, datacenter text, scope text, isocountrycode text, diallingcode text,
	PRIMARY KEY (pcc, source));

-- Default configuration: configname 'datacenter' and 'scope'
CREATE TABLE IF NOT EXISTS defaultconfigdata (configname text PRIMARY KEY, configvalue text);

-- Failed messages (exception processor)
CREATE TABLE IF NOT EXISTS exceptioneventlog (
	source text, exceptionrecid text, componentname text, errorcode text, restartpoint text,
	bookingpcc text, clientdtl text, errorcategory text, errormessage text,
	reporteddate timestamp, retrycount int,
	PRIMARY KEY (source, exceptionrecid));

-- Raw messages: extractstatus 'PENDING' waits for dispatch, 'DELAYED' waits for re-dispatch
CREATE TABLE IF NOT EXISTS rawmessages (
	source text, recordlocator text, datacenter text, rawmessage text, txndtl text, bookingpcc text,
	pnrmodifieddate timestamp, enrichmentdate timestamp, extractstatus text,
	PRIMARY KEY (source, recordlocator));
CREATE INDEX IF NOT EXISTS rawmessages_extractstatus ON rawmessages (extractstatus);
