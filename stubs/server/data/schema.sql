-- Stands in for the app's servers: the schema of a city package's database, before the app's
-- one-time migration (City.initCity adds the guru/is_new/weight/deleted columns and the
-- city_surprise, city_ads and city_daodao tables itself).
CREATE TABLE city_meta (key VARCHAR(50) PRIMARY KEY, value TEXT);
CREATE TABLE city_place (id INTEGER PRIMARY KEY, zh_name VARCHAR(100) NOT NULL, en_name VARCHAR(100), category INTEGER NOT NULL, longitude REAL, latitude REAL, short_desc VARCHAR(255), fit_time INTEGER DEFAULT 8, info TEXT NOT NULL, deleted VARCHAR(10) DEFAULT 'false');
CREATE TABLE city_topic (id INTEGER PRIMARY KEY, name VARCHAR(100) NOT NULL, desc VARCHAR(500), cover_pic VARCHAR(255), weight INTEGER DEFAULT 0, deleted VARCHAR(10) DEFAULT 'false', modified_at DATETIME);
CREATE TABLE city_picture (id INTEGER PRIMARY KEY, file_name VARCHAR(255), url VARCHAR(255), desc VARCHAR(255), in_place_id INTEGER, create_at DATETIME);
CREATE TABLE city_place_in_topics (id INTEGER PRIMARY KEY AUTOINCREMENT, place_id INTEGER NOT NULL, topic_id INTEGER NOT NULL, UNIQUE (place_id, topic_id));
