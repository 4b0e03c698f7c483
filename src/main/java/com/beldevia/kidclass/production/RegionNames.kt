/*
 * Keeps a fixed, in-memory table of provinces and their cities, each with a six-digit string code
 * and a display name, and looks entries up by code. The table is built once, when the object is
 * first used, and is held in a read-only list, so every caller sees the same entries in the same
 * order. The province lookup finds a province by its own code. The city lookup first calls the
 * province lookup and then searches only that province's cities, so a city is found only when
 * paired with the province it is listed under. Both lookups return null rather than throwing when
 * nothing matches.
 */
package com.beldevia.kidclass.production

/**
 * As a Kotlin object it has exactly one instance, and provinces is a val holding a listOf result
 * with no setter or add method here, so the only way to change the data is to edit the literal
 * below. VERSION does not change by itself when entries are edited, so it stays the only marker of
 * which table is in use.
 */
object RegionNames {
    /**
     * Nothing in this object reads or parses this label. A caller that checks it has to treat it
     * as an opaque token and compare it exactly.
     */
    const val VERSION = "cn-mainland-2023-06-30-v1"

    /**
     * In the listed data, each province code ends in 0000, and each city code starts with its
     * province's two digits and ends in 00, for example 130100 through 131100 under 130000. Codes
     * skip values: 420300 is followed by 420500, and 152200 follows 150900. A city therefore
     * cannot be worked out from its province code by counting and has to be found in this list.
     * Both lookups take the first match, so if a code were listed twice, the later copy could
     * never be returned. Provinces 110000, 120000 and 310000 each hold one city, and that city's
     * name repeats the province's.
     */
    val provinces = listOf(
        RegionProvince("110000", "北京市", listOf(RegionCity("110100", "北京市"))),
        RegionProvince("120000", "天津市", listOf(RegionCity("120100", "天津市"))),
        RegionProvince("130000", "河北省", listOf(
            RegionCity("130100", "石家庄市"),
            RegionCity("130200", "唐山市"),
            RegionCity("130300", "秦皇岛市"),
            RegionCity("130400", "邯郸市"),
            RegionCity("130500", "邢台市"),
            RegionCity("130600", "保定市"),
            RegionCity("130700", "张家口市"),
            RegionCity("130800", "承德市"),
            RegionCity("130900", "沧州市"),
            RegionCity("131000", "廊坊市"),
            RegionCity("131100", "衡水市")
        )),
        RegionProvince("140000", "山西省", listOf(
            RegionCity("140100", "太原市"),
            RegionCity("140200", "大同市"),
            RegionCity("140300", "阳泉市"),
            RegionCity("140400", "长治市"),
            RegionCity("140500", "晋城市"),
            RegionCity("140600", "朔州市"),
            RegionCity("140700", "晋中市"),
            RegionCity("140800", "运城市"),
            RegionCity("140900", "忻州市"),
            RegionCity("141000", "临汾市"),
            RegionCity("141100", "吕梁市")
        )),
        RegionProvince("150000", "内蒙古自治区", listOf(
            RegionCity("150100", "呼和浩特市"),
            RegionCity("150200", "包头市"),
            RegionCity("150300", "乌海市"),
            RegionCity("150400", "赤峰市"),
            RegionCity("150500", "通辽市"),
            RegionCity("150600", "鄂尔多斯市"),
            RegionCity("150700", "呼伦贝尔市"),
            RegionCity("150800", "巴彦淖尔市"),
            RegionCity("150900", "乌兰察布市"),
            RegionCity("152200", "兴安盟"),
            RegionCity("152500", "锡林郭勒盟"),
            RegionCity("152900", "阿拉善盟")
        )),
        RegionProvince("210000", "辽宁省", listOf(
            RegionCity("210100", "沈阳市"),
            RegionCity("210200", "大连市"),
            RegionCity("210300", "鞍山市"),
            RegionCity("210400", "抚顺市"),
            RegionCity("210500", "本溪市"),
            RegionCity("210600", "丹东市"),
            RegionCity("210700", "锦州市"),
            RegionCity("210800", "营口市"),
            RegionCity("210900", "阜新市"),
            RegionCity("211000", "辽阳市"),
            RegionCity("211100", "盘锦市"),
            RegionCity("211200", "铁岭市"),
            RegionCity("211300", "朝阳市"),
            RegionCity("211400", "葫芦岛市")
        )),
        RegionProvince("220000", "吉林省", listOf(
            RegionCity("220100", "长春市"),
            RegionCity("220200", "吉林市"),
            RegionCity("220300", "四平市"),
            RegionCity("220400", "辽源市"),
            RegionCity("220500", "通化市"),
            RegionCity("220600", "白山市"),
            RegionCity("220700", "松原市"),
            RegionCity("220800", "白城市"),
            RegionCity("222400", "延边朝鲜族自治州")
        )),
        RegionProvince("230000", "黑龙江省", listOf(
            RegionCity("230100", "哈尔滨市"),
            RegionCity("230200", "齐齐哈尔市"),
            RegionCity("230300", "鸡西市"),
            RegionCity("230400", "鹤岗市"),
            RegionCity("230500", "双鸭山市"),
            RegionCity("230600", "大庆市"),
            RegionCity("230700", "伊春市"),
            RegionCity("230800", "佳木斯市"),
            RegionCity("230900", "七台河市"),
            RegionCity("231000", "牡丹江市"),
            RegionCity("231100", "黑河市"),
            RegionCity("231200", "绥化市"),
            RegionCity("232700", "大兴安岭地区")
        )),
        RegionProvince("310000", "上海市", listOf(RegionCity("310100", "上海市"))),
        RegionProvince("320000", "江苏省", listOf(
            RegionCity("320100", "南京市"),
            RegionCity("320200", "无锡市"),
            RegionCity("320300", "徐州市"),
            RegionCity("320400", "常州市"),
            RegionCity("320500", "苏州市"),
            RegionCity("320600", "南通市"),
            RegionCity("320700", "连云港市"),
            RegionCity("320800", "淮安市"),
            RegionCity("320900", "盐城市"),
            RegionCity("321000", "扬州市"),
            RegionCity("321100", "镇江市"),
            RegionCity("321200", "泰州市"),
            RegionCity("321300", "宿迁市")
        )),
        RegionProvince("330000", "浙江省", listOf(
            RegionCity("330100", "杭州市"),
            RegionCity("330200", "宁波市"),
            RegionCity("330300", "温州市"),
            RegionCity("330400", "嘉兴市"),
            RegionCity("330500", "湖州市"),
            RegionCity("330600", "绍兴市"),
            RegionCity("330700", "金华市"),
            RegionCity("330800", "衢州市"),
            RegionCity("330900", "舟山市"),
            RegionCity("331000", "台州市"),
            RegionCity("331100", "丽水市")
        )),
        RegionProvince("340000", "安徽省", listOf(
            RegionCity("340100", "合肥市"),
            RegionCity("340200", "芜湖市"),
            RegionCity("340300", "蚌埠市"),
            RegionCity("340400", "淮南市"),
            RegionCity("340500", "马鞍山市"),
            RegionCity("340600", "淮北市"),
            RegionCity("340700", "铜陵市"),
            RegionCity("340800", "安庆市"),
            RegionCity("341000", "黄山市"),
            RegionCity("341100", "滁州市"),
            RegionCity("341200", "阜阳市"),
            RegionCity("341300", "宿州市"),
            RegionCity("341500", "六安市"),
            RegionCity("341600", "亳州市"),
            RegionCity("341700", "池州市"),
            RegionCity("341800", "宣城市")
        )),
        RegionProvince("350000", "福建省", listOf(
            RegionCity("350100", "福州市"),
            RegionCity("350200", "厦门市"),
            RegionCity("350300", "莆田市"),
            RegionCity("350400", "三明市"),
            RegionCity("350500", "泉州市"),
            RegionCity("350600", "漳州市"),
            RegionCity("350700", "南平市"),
            RegionCity("350800", "龙岩市"),
            RegionCity("350900", "宁德市")
        )),
        RegionProvince("360000", "江西省", listOf(
            RegionCity("360100", "南昌市"),
            RegionCity("360200", "景德镇市"),
            RegionCity("360300", "萍乡市"),
            RegionCity("360400", "九江市"),
            RegionCity("360500", "新余市"),
            RegionCity("360600", "鹰潭市"),
            RegionCity("360700", "赣州市"),
            RegionCity("360800", "吉安市"),
            RegionCity("360900", "宜春市"),
            RegionCity("361000", "抚州市"),
            RegionCity("361100", "上饶市")
        )),
        RegionProvince("370000", "山东省", listOf(
            RegionCity("370100", "济南市"),
            RegionCity("370200", "青岛市"),
            RegionCity("370300", "淄博市"),
            RegionCity("370400", "枣庄市"),
            RegionCity("370500", "东营市"),
            RegionCity("370600", "烟台市"),
            RegionCity("370700", "潍坊市"),
            RegionCity("370800", "济宁市"),
            RegionCity("370900", "泰安市"),
            RegionCity("371000", "威海市"),
            RegionCity("371100", "日照市"),
            RegionCity("371300", "临沂市"),
            RegionCity("371400", "德州市"),
            RegionCity("371500", "聊城市"),
            RegionCity("371600", "滨州市"),
            RegionCity("371700", "菏泽市")
        )),
        RegionProvince("410000", "河南省", listOf(
            RegionCity("410100", "郑州市"),
            RegionCity("410200", "开封市"),
            RegionCity("410300", "洛阳市"),
            RegionCity("410400", "平顶山市"),
            RegionCity("410500", "安阳市"),
            RegionCity("410600", "鹤壁市"),
            RegionCity("410700", "新乡市"),
            RegionCity("410800", "焦作市"),
            RegionCity("410900", "濮阳市"),
            RegionCity("411000", "许昌市"),
            RegionCity("411100", "漯河市"),
            RegionCity("411200", "三门峡市"),
            RegionCity("411300", "南阳市"),
            RegionCity("411400", "商丘市"),
            RegionCity("411500", "信阳市"),
            RegionCity("411600", "周口市"),
            RegionCity("411700", "驻马店市"),
            RegionCity("419000", "省直辖县级行政区划")
        )),
        RegionProvince("420000", "湖北省", listOf(
            RegionCity("420100", "武汉市"),
            RegionCity("420200", "黄石市"),
            RegionCity("420300", "十堰市"),
            RegionCity("420500", "宜昌市"),
            RegionCity("420600", "襄阳市"),
            RegionCity("420700", "鄂州市"),
            RegionCity("420800", "荆门市"),
            RegionCity("420900", "孝感市"),
            RegionCity("421000", "荆州市"),
            RegionCity("421100", "黄冈市"),
            RegionCity("421200", "咸宁市"),
            RegionCity("421300", "随州市"),
            RegionCity("422800", "恩施土家族苗族自治州"),
            RegionCity("429000", "省直辖县级行政区划")
        )),
        RegionProvince("430000", "湖南省", listOf(
            RegionCity("430100", "长沙市"),
            RegionCity("430200", "株洲市"),
            RegionCity("430300", "湘潭市"),
            RegionCity("430400", "衡阳市"),
            RegionCity("430500", "邵阳市"),
            RegionCity("430600", "岳阳市"),
            RegionCity("430700", "常德市"),
            RegionCity("430800", "张家界市"),
            RegionCity("430900", "益阳市"),
            RegionCity("431000", "郴州市"),
            RegionCity("431100", "永州市"),
            RegionCity("431200", "怀化市"),
            RegionCity("431300", "娄底市"),
            RegionCity("433100", "湘西土家族苗族自治州")
        )),
        RegionProvince("440000", "广东省", listOf(
            RegionCity("440100", "广州市"),
            RegionCity("440200", "韶关市"),
            RegionCity("440300", "深圳市"),
            RegionCity("440400", "珠海市"),
            RegionCity("440500", "汕头市"),
            RegionCity("440600", "佛山市"),
            RegionCity("440700", "江门市"),
            RegionCity("440800", "湛江市"),
            RegionCity("440900", "茂名市"),
            RegionCity("441200", "肇庆市"),
            RegionCity("441300", "惠州市"),
            RegionCity("441400", "梅州市"),
            RegionCity("441500", "汕尾市"),
            RegionCity("441600", "河源市"),
            RegionCity("441700", "阳江市"),
            RegionCity("441800", "清远市"),
            RegionCity("441900", "东莞市"),
            RegionCity("442000", "中山市"),
            RegionCity("445100", "潮州市"),
            RegionCity("445200", "揭阳市"),
            RegionCity("445300", "云浮市")
        )),
        RegionProvince("450000", "广西壮族自治区", listOf(
            RegionCity("450100", "南宁市"),
            RegionCity("450200", "柳州市"),
            RegionCity("450300", "桂林市"),
            RegionCity("450400", "梧州市"),
            RegionCity("450500", "北海市"),
            RegionCity("450600", "防城港市"),
            RegionCity("450700", "钦州市"),
            RegionCity("450800", "贵港市"),
            RegionCity("450900", "玉林市"),
            RegionCity("451000", "百色市"),
            RegionCity("451100", "贺州市"),
            RegionCity("451200", "河池市"),
            RegionCity("451300", "来宾市"),
            RegionCity("451400", "崇左市")
        )),
        RegionProvince("460000", "海南省", listOf(
            RegionCity("460100", "海口市"),
            RegionCity("460200", "三亚市"),
            RegionCity("460300", "三沙市"),
            RegionCity("460400", "儋州市"),
            RegionCity("469000", "省直辖县级行政区划")
        )),
        RegionProvince("500000", "重庆市", listOf(
            RegionCity("500100", "重庆市"),
            RegionCity("500200", "县")
        )),
        RegionProvince("510000", "四川省", listOf(
            RegionCity("510100", "成都市"),
            RegionCity("510300", "自贡市"),
            RegionCity("510400", "攀枝花市"),
            RegionCity("510500", "泸州市"),
            RegionCity("510600", "德阳市"),
            RegionCity("510700", "绵阳市"),
            RegionCity("510800", "广元市"),
            RegionCity("510900", "遂宁市"),
            RegionCity("511000", "内江市"),
            RegionCity("511100", "乐山市"),
            RegionCity("511300", "南充市"),
            RegionCity("511400", "眉山市"),
            RegionCity("511500", "宜宾市"),
            RegionCity("511600", "广安市"),
            RegionCity("511700", "达州市"),
            RegionCity("511800", "雅安市"),
            RegionCity("511900", "巴中市"),
            RegionCity("512000", "资阳市"),
            RegionCity("513200", "阿坝藏族羌族自治州"),
            RegionCity("513300", "甘孜藏族自治州"),
            RegionCity("513400", "凉山彝族自治州")
        )),
        RegionProvince("520000", "贵州省", listOf(
            RegionCity("520100", "贵阳市"),
            RegionCity("520200", "六盘水市"),
            RegionCity("520300", "遵义市"),
            RegionCity("520400", "安顺市"),
            RegionCity("520500", "毕节市"),
            RegionCity("520600", "铜仁市"),
            RegionCity("522300", "黔西南布依族苗族自治州"),
            RegionCity("522600", "黔东南苗族侗族自治州"),
            RegionCity("522700", "黔南布依族苗族自治州")
        )),
        RegionProvince("530000", "云南省", listOf(
            RegionCity("530100", "昆明市"),
            RegionCity("530300", "曲靖市"),
            RegionCity("530400", "玉溪市"),
            RegionCity("530500", "保山市"),
            RegionCity("530600", "昭通市"),
            RegionCity("530700", "丽江市"),
            RegionCity("530800", "普洱市"),
            RegionCity("530900", "临沧市"),
            RegionCity("532300", "楚雄彝族自治州"),
            RegionCity("532500", "红河哈尼族彝族自治州"),
            RegionCity("532600", "文山壮族苗族自治州"),
            RegionCity("532800", "西双版纳傣族自治州"),
            RegionCity("532900", "大理白族自治州"),
            RegionCity("533100", "德宏傣族景颇族自治州"),
            RegionCity("533300", "怒江傈僳族自治州"),
            RegionCity("533400", "迪庆藏族自治州")
        )),
        RegionProvince("540000", "西藏自治区", listOf(
            RegionCity("540100", "拉萨市"),
            RegionCity("540200", "日喀则市"),
            RegionCity("540300", "昌都市"),
            RegionCity("540400", "林芝市"),
            RegionCity("540500", "山南市"),
            RegionCity("540600", "那曲市"),
            RegionCity("542500", "阿里地区")
        )),
        RegionProvince("610000", "陕西省", listOf(
            RegionCity("610100", "西安市"),
            RegionCity("610200", "铜川市"),
            RegionCity("610300", "宝鸡市"),
            RegionCity("610400", "咸阳市"),
            RegionCity("610500", "渭南市"),
            RegionCity("610600", "延安市"),
            RegionCity("610700", "汉中市"),
            RegionCity("610800", "榆林市"),
            RegionCity("610900", "安康市"),
            RegionCity("611000", "商洛市")
        )),
        RegionProvince("620000", "甘肃省", listOf(
            RegionCity("620100", "兰州市"),
            RegionCity("620200", "嘉峪关市"),
            RegionCity("620300", "金昌市"),
            RegionCity("620400", "白银市"),
            RegionCity("620500", "天水市"),
            RegionCity("620600", "武威市"),
            RegionCity("620700", "张掖市"),
            RegionCity("620800", "平凉市"),
            RegionCity("620900", "酒泉市"),
            RegionCity("621000", "庆阳市"),
            RegionCity("621100", "定西市"),
            RegionCity("621200", "陇南市"),
            RegionCity("622900", "临夏回族自治州"),
            RegionCity("623000", "甘南藏族自治州")
        )),
        RegionProvince("630000", "青海省", listOf(
            RegionCity("630100", "西宁市"),
            RegionCity("630200", "海东市"),
            RegionCity("632200", "海北藏族自治州"),
            RegionCity("632300", "黄南藏族自治州"),
            RegionCity("632500", "海南藏族自治州"),
            RegionCity("632600", "果洛藏族自治州"),
            RegionCity("632700", "玉树藏族自治州"),
            RegionCity("632800", "海西蒙古族藏族自治州")
        )),
        RegionProvince("640000", "宁夏回族自治区", listOf(
            RegionCity("640100", "银川市"),
            RegionCity("640200", "石嘴山市"),
            RegionCity("640300", "吴忠市"),
            RegionCity("640400", "固原市"),
            RegionCity("640500", "中卫市")
        )),
        RegionProvince("650000", "新疆维吾尔自治区", listOf(
            RegionCity("650100", "乌鲁木齐市"),
            RegionCity("650200", "克拉玛依市"),
            RegionCity("650400", "吐鲁番市"),
            RegionCity("650500", "哈密市"),
            RegionCity("652300", "昌吉回族自治州"),
            RegionCity("652700", "博尔塔拉蒙古自治州"),
            RegionCity("652800", "巴音郭楞蒙古自治州"),
            RegionCity("652900", "阿克苏地区"),
            RegionCity("653000", "克孜勒苏柯尔克孜自治州"),
            RegionCity("653100", "喀什地区"),
            RegionCity("653200", "和田地区"),
            RegionCity("654000", "伊犁哈萨克自治州"),
            RegionCity("654200", "塔城地区"),
            RegionCity("654300", "阿勒泰地区"),
            RegionCity("659000", "自治区直辖县级行政区划")
        ))
    )

    /**
     * Scans provinces in listed order and returns the first entry whose code equals the argument,
     * or null when none does. Over 31 entries this is a short linear scan. Matching is plain
     * String equality with no trimming or padding. So "110000" finds the first entry, while "11",
     * "110000 " with a trailing space, or a city code such as "110100" all give null.
     */
    fun province(code: String) = provinces.firstOrNull { it.code == code }

    /**
     * Resolves in two steps. First the province is looked up; if it is missing, the ?. chain stops
     * and the result is null without any cities being searched. Then the same first-match rule
     * runs over that province's cities only. For example, city("130000", "130200") returns the
     * entry listed second under 130000. But city("120000", "130200") returns null even though
     * 130200 exists, because that code sits under 130000. A null result does not say which of the
     * two codes failed to match; calling province on its own is the way to tell the two cases
     * apart.
     */
    fun city(provinceCode: String, cityCode: String) =
        province(provinceCode)?.cities?.firstOrNull { it.code == cityCode }
}
