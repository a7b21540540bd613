-- City database bundled as res/raw/ecoupon. DatabaseHelper.init copies it over ecoupon.db
-- (DBConst.DB_FILE_NAME). Tables as in DBConst.CREATE_TABLE; ChangeCityActivity reads citytable.
--   posx = longitude x 100000, posy = latitude x 100000 (GeoPoint(posy, posx)).
--   spellShortName = pinyin initials, its first letter is the index letter, so it must match the
--   first letter of spellFullName (the full list is ordered by spellFullName).
--   hotcity = 1 puts a city in the hot section (ordered by cityId).
-- cityId is the server's city id (GB/T 2260 code); the first nine rows are the stand-in server's cities.

-- SQLiteOpenHelper opens the file without NO_LOCALIZED_COLLATORS and checks the version.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('zh_CN');
PRAGMA user_version = 1;

CREATE TABLE [citytable] ( [cityId] INTEGER PRIMARY KEY,[spellFullName] VARCHAR2(100),[spellShortName] VARCHAR2(20),[chineseName] VARCHAR2(20),[areaCode] INTEGER,[posx] LARGEINT,[posy] LARGEINT,[updatetime] VARCHAR2(20),[hotcity] INTEGER DEFAULT 0);
CREATE TABLE [aucsearch] ([id] VARCHAR2(20), [key] VARCHAR2(20));

INSERT INTO citytable (cityId, spellFullName, spellShortName, chineseName, posx, posy, hotcity) VALUES
	(330100, 'hangzhou', 'hz', '杭州', 12015510, 3027410, 1),
	(310100, 'shanghai', 'sh', '上海', 12147370, 3123040, 1),
	(110100, 'beijing', 'bj', '北京', 11640740, 3990420, 1),
	(440100, 'guangzhou', 'gz', '广州', 11326440, 2312910, 1),
	(440300, 'shenzhen', 'sz', '深圳', 11405790, 2254310, 1),
	(320100, 'nanjing', 'nj', '南京', 11879690, 3206030, 1),
	(320500, 'suzhou', 'sz', '苏州', 12058530, 3129900, 1),
	(330200, 'ningbo', 'nb', '宁波', 12154400, 2986830, 1),
	(510100, 'chengdu', 'cd', '成都', 10406680, 3057280, 1),
	(120100, 'tianjin', 'tj', '天津', 11736160, 3934340, 1),
	(500100, 'chongqing', 'cq', '重庆', 10655160, 2956300, 1),
	(420100, 'wuhan', 'wh', '武汉', 11430550, 3059280, 1),
	(210300, 'anshan', 'as', '鞍山', 12299460, 4110870, 0),
	(130600, 'baoding', 'bd', '保定', 11546460, 3887390, 0),
	(220100, 'changchun', 'cc', '长春', 12532350, 4381710, 0),
	(430100, 'changsha', 'cs', '长沙', 11293880, 2822820, 0),
	(210200, 'dalian', 'dl', '大连', 12161470, 3891400, 0),
	(441900, 'dongguan', 'dg', '东莞', 11375180, 2302070, 0),
	(150600, 'eerduosi', 'eeds', '鄂尔多斯', 10978110, 3960860, 0),
	(350100, 'fuzhou', 'fz', '福州', 11929650, 2607450, 0),
	(520100, 'guiyang', 'gy', '贵阳', 10663020, 2664700, 0),
	(230100, 'haerbin', 'heb', '哈尔滨', 12653500, 4580380, 0),
	(340100, 'hefei', 'hf', '合肥', 11722720, 3182060, 0),
	(370100, 'jinan', 'jn', '济南', 11712010, 3665120, 0),
	(330400, 'jiaxing', 'jx', '嘉兴', 12075550, 3074610, 0),
	(530100, 'kunming', 'km', '昆明', 10283290, 2488010, 0),
	(620100, 'lanzhou', 'lz', '兰州', 10383430, 3606110, 0),
	(510700, 'mianyang', 'my', '绵阳', 10467960, 3146750, 0),
	(360100, 'nanchang', 'nc', '南昌', 11585790, 2868200, 0),
	(350300, 'putian', 'pt', '莆田', 11900780, 2545400, 0),
	(370200, 'qingdao', 'qd', '青岛', 12038260, 3606710, 0),
	(371100, 'rizhao', 'rz', '日照', 11952690, 3541640, 0),
	(210100, 'shenyang', 'sy', '沈阳', 12343150, 4180570, 0),
	(140100, 'taiyuan', 'ty', '太原', 11254890, 3787060, 0),
	(320200, 'wuxi', 'wx', '无锡', 12031190, 3149120, 0),
	(330300, 'wenzhou', 'wz', '温州', 12069940, 2799430, 0),
	(610100, 'xian', 'xa', '西安', 10893980, 3434160, 0),
	(350200, 'xiamen', 'xm', '厦门', 11808940, 2447980, 0),
	(321000, 'yangzhou', 'yz', '扬州', 11941290, 3239420, 0),
	(410100, 'zhengzhou', 'zz', '郑州', 11362540, 3474660, 0),
	(440400, 'zhuhai', 'zh', '珠海', 11357670, 2227100, 0);
