-- The allonto store: one id space (entity) for resources, contexts, string values, context
-- switches and connectors. MyISAM: the bulk readers insert with INSERT IGNORE in any order and
-- disable the keys while they load.
CREATE TABLE IF NOT EXISTS entity (
  id INT NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (id)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS resource (
  id INT NOT NULL,
  acc TEXT,
  concrete BIT,
  PRIMARY KEY (id),
  KEY acc_key (acc(50)),
  KEY concrete_key (concrete)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS context (
  id INT NOT NULL,
  time BIGINT,
  start BIT,
  origin INT,
  PRIMARY KEY (id)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS stringvalue (
  id INT NOT NULL,
  value TEXT,
  PRIMARY KEY (id),
  KEY value_key (value(50))
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS contextswitch (
  id INT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS connector (
  id INT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=MyISAM;

-- resource.arcs: property -> context switch
CREATE TABLE IF NOT EXISTS arc (
  source_id INT NOT NULL,
  property_id INT NOT NULL,
  target_id INT NOT NULL,
  PRIMARY KEY (source_id, property_id)
) ENGINE=MyISAM;

-- contextswitch.carcs: context -> connector
CREATE TABLE IF NOT EXISTS cs2c (
  source_id INT NOT NULL,
  property_id INT NOT NULL,
  target_id INT NOT NULL,
  PRIMARY KEY (source_id, property_id)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS connector2entity (
  connector_id INT NOT NULL,
  target_id INT NOT NULL,
  PRIMARY KEY (connector_id, target_id)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS resourcetype (
  resource_id INT NOT NULL,
  resourcetype_id INT NOT NULL,
  PRIMARY KEY (resource_id, resourcetype_id)
) ENGINE=MyISAM;
