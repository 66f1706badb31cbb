-- Stands in for the app's servers: the data of the Beijing package (beijing.db).
INSERT INTO city_meta VALUES ('datetime', '2013-06-01 18:00:00'), ('hotel_link', 'http://cityapps.example/beijing/hotels/'),
 ('author_name', '王小京'), ('author_desc', '北京土生土长的旅行作者，走遍京城的胡同与老字号。'),
 ('app_vision', '用一本随身的城市指南，带你看懂北京的皇城、胡同和烟火气。');
INSERT INTO city_place VALUES
 (101, '故宫', 'Forbidden City', 1, 116.3972, 39.9163, '明清两代的皇家宫殿', 3,
  '{"description":"世界上现存规模最大的木质结构古建筑群。","daodao_id":"311535","address":"东城区景山前街4号","arriveMethod":"地铁1号线天安门东站","openTime":"8:30-17:00，周一闭馆","website":"www.dpm.org.cn","phoneNumber":"010-85007421","ticketInfo":"旺季60元，淡季40元","tips":"从午门进，神武门出。","nearby_hotel":"cityapps.example/beijing/hotels/"}', 'false'),
 (102, '天坛', 'Temple of Heaven', 1, 116.4107, 39.8822, '明清皇帝祭天之所', 5,
  '{"description":"清晨可看到练太极、唱京剧的市民。","daodao_id":"311536","address":"东城区天坛路甲1号","openTime":"6:00-22:00","ticketInfo":"联票34元"}', 'false'),
 (103, '颐和园', 'Summer Palace', 1, 116.2755, 39.9999, '皇家园林，昆明湖与万寿山', 2,
  '{"description":"午后沿长廊散步，在十七孔桥看夕阳。","address":"海淀区新建宫门路19号","arriveMethod":"地铁4号线北宫门站","ticketInfo":"联票60元"}', 'false'),
 (104, '全聚德（前门店）', 'Quanjude Roast Duck', 2, 116.3975, 39.8990, '百年老字号烤鸭', 6,
  '{"description":"挂炉烤鸭，皮脆肉嫩。","daodao_id":"1786224","address":"前门大街30号","phoneNumber":"010-65112418","openTime":"11:00-21:30"}', 'false'),
 (105, '簋街', 'Gui Street', 2, 116.4210, 39.9405, '通宵营业的美食街', 4,
  '{"description":"麻辣小龙虾一条街，夜里最热闹。","address":"东城区东直门内大街","tips":"周末排队较长。"}', 'false'),
 (106, '秀水街', 'Silk Street', 4, 116.4510, 39.9080, '丝绸与小商品市场', 7,
  '{"description":"丝绸、茶叶和纪念品，记得讲价。","address":"朝阳区建国门外大街8号","openTime":"9:30-21:00"}', 'false'),
 (107, '景山公园', 'Jingshan Park', 1, 116.3967, 39.9254, '俯瞰故宫全景', 1,
  '{"description":"早上登万春亭，看故宫金色的屋顶。","address":"西城区景山西街44号","ticketInfo":"2元"}', 'false'),
 (108, '北京饭店', 'Beijing Hotel', 16, 116.4075, 39.9087, '长安街上的老牌酒店', 8,
  '{"description":"步行可达天安门和王府井。","address":"东长安街33号","phoneNumber":"010-65137766","nearby_hotel":"cityapps.example/beijing/hotels/"}', 'false'),
 (109, '三里屯', 'Sanlitun', 8, 116.4547, 39.9370, '酒吧与潮流街区', 4,
  '{"description":"夜晚的酒吧街和太古里。","address":"朝阳区三里屯路"}', 'false');
INSERT INTO city_topic VALUES
 (1, '皇城根下', '故宫、天坛和景山，一天读懂皇城。', 'gugong_1', 1, 'false', '2013-05-20 10:00:00'),
 (2, '京城美食', '烤鸭和簋街的小龙虾。', 'kaoya_1', 2, 'false', '2013-05-20 10:00:00'),
 (3, '购物与夜生活', '白天逛秀水，晚上去三里屯。', 'xiushui_1.jpg', 3, 'false', '2013-05-20 10:00:00');
INSERT INTO city_picture VALUES
 (1001, 'gugong_1.jpg', '/media/beijing/images/gugong_1.jpg', '午门', 101, '2013-05-20 10:00:00'),
 (1002, 'gugong_2.jpg', '/media/beijing/images/gugong_2.jpg', '太和殿', 101, '2013-05-20 10:00:00'),
 (1003, 'tiantan_1.jpg', '/media/beijing/images/tiantan_1.jpg', '祈年殿', 102, '2013-05-20 10:00:00'),
 (1004, 'yiheyuan_1.jpg', '/media/beijing/images/yiheyuan_1.jpg', '十七孔桥', 103, '2013-05-20 10:00:00'),
 (1005, 'kaoya_1.jpg', '/media/beijing/images/kaoya_1.jpg', '烤鸭', 104, '2013-05-20 10:00:00'),
 (1006, 'guijie_1.jpg', '/media/beijing/images/guijie_1.jpg', '簋街夜景', 105, '2013-05-20 10:00:00'),
 (1007, 'xiushui_1.jpg', '/media/beijing/images/xiushui_1.jpg', '秀水街', 106, '2013-05-20 10:00:00'),
 (1008, 'jingshan_1.jpg', '/media/beijing/images/jingshan_1.jpg', '万春亭', 107, '2013-05-20 10:00:00'),
 (1009, 'beijingfandian_1.jpg', '/media/beijing/images/beijingfandian_1.jpg', '北京饭店', 108, '2013-05-20 10:00:00'),
 (1010, 'sanlitun_1.jpg', '/media/beijing/images/sanlitun_1.jpg', '太古里', 109, '2013-05-20 10:00:00');
INSERT INTO city_place_in_topics (place_id, topic_id) VALUES (101, 1), (102, 1), (107, 1), (104, 2), (105, 2), (106, 3), (109, 3), (108, 3);
