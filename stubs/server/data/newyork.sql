-- Stands in for the app's servers: the data of the New York package (newyork.db).
INSERT INTO city_meta VALUES ('datetime', '2013-06-01 18:00:00'), ('hotel_link', 'http://cityapps.example/newyork/hotels/'),
 ('author_name', 'Lily Zhang'), ('author_desc', '在曼哈顿生活了十年的留学生，写给第一次来纽约的你。'),
 ('app_vision', '用中文逛纽约：博物馆、公园、百老汇和街头美食。');
INSERT INTO city_place VALUES
 (301, '自由女神像', 'Statue of Liberty', 1, -74.0445, 40.6892, '纽约的象征', 3,
  '{"description":"从炮台公园坐渡轮上岛。","daodao_id":"102741","address":"Liberty Island, New York","arriveMethod":"Battery Park 渡轮","website":"www.nps.gov/stli","ticketInfo":"渡轮18美元"}', 'false'),
 (302, '中央公园', 'Central Park', 1, -73.9654, 40.7829, '曼哈顿的绿肺', 5,
  '{"description":"早晨跑步，傍晚散步。","daodao_id":"105127","address":"Manhattan, New York","ticketInfo":"免费"}', 'false'),
 (303, '大都会艺术博物馆', 'Metropolitan Museum of Art', 1, -73.9632, 40.7794, '世界四大博物馆之一', 2,
  '{"description":"埃及馆和屋顶花园。","address":"1000 5th Ave","openTime":"10:00-17:30","phoneNumber":"+1 212-535-7710"}', 'false'),
 (304, 'Katz 熟食店', 'Katz''s Delicatessen', 2, -73.9874, 40.7223, '百年熏牛肉三明治', 6,
  '{"description":"熏牛肉三明治分量惊人。","address":"205 E Houston St"}', 'false'),
 (305, '第五大道', 'Fifth Avenue', 4, -73.9754, 40.7602, '名店云集', 7,
  '{"description":"从洛克菲勒中心一路逛到中央公园。","address":"5th Ave, Manhattan"}', 'false'),
 (306, '百老汇', 'Broadway', 8, -73.9855, 40.7590, '时代广场的剧院区', 4,
  '{"description":"晚上看一场音乐剧。","address":"Times Square","tips":"TKTS亭有当日折扣票。"}', 'false'),
 (307, '广场酒店', 'The Plaza Hotel', 16, -73.9744, 40.7646, '中央公园旁的经典酒店', 8,
  '{"description":"百年历史的地标酒店。","address":"768 5th Ave","nearby_hotel":"cityapps.example/newyork/hotels/"}', 'false'),
 (308, '布鲁克林大桥', 'Brooklyn Bridge', 1, -73.9969, 40.7061, '步行过东河', 1,
  '{"description":"清晨从布鲁克林走回曼哈顿。","address":"Brooklyn Bridge, New York"}', 'false');
INSERT INTO city_topic VALUES
 (1, '初到纽约', '自由女神、中央公园和大桥。', 'liberty_1', 1, 'false', '2013-05-20 10:00:00'),
 (2, '艺术与剧院', '博物馆和百老汇。', 'met_1', 2, 'false', '2013-05-20 10:00:00'),
 (3, '吃和买', '熏牛肉和第五大道。', 'katz_1', 3, 'false', '2013-05-20 10:00:00');
INSERT INTO city_picture VALUES
 (3001, 'liberty_1.jpg', '/media/newyork/images/liberty_1.jpg', '自由女神', 301, '2013-05-20 10:00:00'),
 (3002, 'centralpark_1.jpg', '/media/newyork/images/centralpark_1.jpg', '中央公园', 302, '2013-05-20 10:00:00'),
 (3003, 'met_1.jpg', '/media/newyork/images/met_1.jpg', '大都会', 303, '2013-05-20 10:00:00'),
 (3004, 'katz_1.jpg', '/media/newyork/images/katz_1.jpg', '熏牛肉', 304, '2013-05-20 10:00:00'),
 (3005, 'broadway_1.jpg', '/media/newyork/images/broadway_1.jpg', '百老汇', 306, '2013-05-20 10:00:00'),
 (3006, 'bridge_1.jpg', '/media/newyork/images/bridge_1.jpg', '布鲁克林大桥', 308, '2013-05-20 10:00:00');
INSERT INTO city_place_in_topics (place_id, topic_id) VALUES (301, 1), (302, 1), (308, 1), (303, 2), (306, 2), (304, 3), (305, 3), (307, 3);
