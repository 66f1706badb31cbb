-- Stands in for the app's servers: the data of the Shanghai package (shanghai.db).
INSERT INTO city_meta VALUES ('datetime', '2013-06-01 18:00:00'), ('hotel_link', 'http://cityapps.example/shanghai/hotels/'),
 ('author_name', '陈海'), ('author_desc', '在弄堂里长大的上海人，喜欢老建筑和本帮菜。'),
 ('app_vision', '从外滩到弄堂，一本指南带你走进上海。');
INSERT INTO city_place VALUES
 (201, '外滩', 'The Bund', 1, 121.4905, 31.2397, '万国建筑博览群', 5,
  '{"description":"清晨的江风，夜晚的灯光。","daodao_id":"311595","address":"黄浦区中山东一路","arriveMethod":"地铁2号线南京东路站","ticketInfo":"免费"}', 'false'),
 (202, '豫园', 'Yu Garden', 1, 121.4921, 31.2272, '明代江南园林', 3,
  '{"description":"假山、池塘和九曲桥。","daodao_id":"311594","address":"黄浦区安仁街218号","openTime":"8:30-17:00","ticketInfo":"40元"}', 'false'),
 (203, '南翔馒头店', 'Nanxiang Bun Shop', 2, 121.4915, 31.2268, '百年小笼包', 1,
  '{"description":"早点来，皮薄汤多的小笼包。","address":"豫园路85号","phoneNumber":"021-63554206"}', 'false'),
 (204, '南京路步行街', 'Nanjing Road', 4, 121.4758, 31.2348, '中华商业第一街', 6,
  '{"description":"老字号与百货公司林立。","address":"黄浦区南京东路"}', 'false'),
 (205, '新天地', 'Xintiandi', 8, 121.4746, 31.2196, '石库门里的酒吧与餐厅', 4,
  '{"description":"夜晚在石库门弄堂里小酌。","address":"黄浦区太仓路181弄","website":"www.xintiandi.com"}', 'false'),
 (206, '和平饭店', 'Peace Hotel', 16, 121.4901, 31.2400, '外滩的传奇酒店', 8,
  '{"description":"老年爵士乐队每晚演出。","address":"南京东路20号","phoneNumber":"021-61386888","nearby_hotel":"cityapps.example/shanghai/hotels/"}', 'false'),
 (207, '上海博物馆', 'Shanghai Museum', 1, 121.4755, 31.2284, '青铜器与书画', 2,
  '{"description":"下午看青铜器馆。","address":"人民大道201号","openTime":"9:00-17:00","ticketInfo":"免费"}', 'false');
INSERT INTO city_topic VALUES
 (1, '老上海', '外滩、豫园和博物馆。', 'waitan_1', 1, 'false', '2013-05-20 10:00:00'),
 (2, '吃喝逛', '小笼包、南京路和新天地。', 'xiaolong_1', 2, 'false', '2013-05-20 10:00:00');
INSERT INTO city_picture VALUES
 (2001, 'waitan_1.jpg', '/media/shanghai/images/waitan_1.jpg', '外滩', 201, '2013-05-20 10:00:00'),
 (2002, 'yuyuan_1.jpg', '/media/shanghai/images/yuyuan_1.jpg', '九曲桥', 202, '2013-05-20 10:00:00'),
 (2003, 'xiaolong_1.jpg', '/media/shanghai/images/xiaolong_1.jpg', '小笼包', 203, '2013-05-20 10:00:00'),
 (2004, 'nanjinglu_1.jpg', '/media/shanghai/images/nanjinglu_1.jpg', '南京路', 204, '2013-05-20 10:00:00'),
 (2005, 'heping_1.jpg', '/media/shanghai/images/heping_1.jpg', '和平饭店', 206, '2013-05-20 10:00:00');
INSERT INTO city_place_in_topics (place_id, topic_id) VALUES (201, 1), (202, 1), (207, 1), (203, 2), (204, 2), (205, 2), (206, 1);
