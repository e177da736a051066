-- What the jobs wrote
SELECT * FROM propertydata;
SELECT source, recordlocator, extractstatus FROM rawmessages;
SELECT * FROM exceptioneventlog;
