/**
 * Holds the game's user-facing text as one array looked up by position, and builds finished
 * messages by putting numbered arguments into templates. Callers queue arguments into a shared
 * static buffer with appendMessage, appendInt or appendCode, then call getText. getText's
 * fillPlaceholders pass replaces each caret-digit marker with the matching queued argument and
 * rewinds the buffer counter for the next message. The buffer starts out null, so initMessages has
 * to run before any append; until then getText returns templates with their markers left in place.
 * All state is static, so building a message is a run of appends followed by one getText, and
 * other message building must not interleave with it.
 */
public final class TextResources
{
    /**
     * Text is addressed purely by array index, so each entry's position is its id and the trailing
     * block comments only label the slots. Inserting, removing or reordering an entry shifts the
     * id of every later entry. Some labels repeat, such as LANGUAGE, SELECT, EXIT and ALBUM, as
     * separate slots with their own ids, and one slot is an empty string that still takes an id.
     * Templates mark arguments as a caret followed by a single digit, use \n for line breaks, and
     * embed key tokens such as <#> or <*> that this class leaves untouched.
     */
    public static final String[] strings =
    {
        "语言", /* LANGUAGE */

        "英语", /* ENGLISH */
        "确定", /* OK */
        "取消", /* CANCEL */
        "返回", /* BACK */
        "选择", /* SELECT */
        "退出", /* EXIT */

        "是", /* YES */
        "否", /* NO */
        "跳过", /* SKIP */
        "继续", /* CONTINUE */

        "放置", /* PLACE */
        "出售", /* SELL */
        "完成", /* FINISH */
        "删除", /* DELETE */
        "选择", /* SELECT */
        "创建", /* CREATE */
        "折价出售", /* SELL_AT_HALF_PRICE */
        "暂停", /* PAUSE */
        "快照", /* SNAPSHOT */
        "保存", /* SAVE */
        "购买", /* ACQUIRE */

        "重命名", /* RENAME */
        "训练", /* EDUCATE */
        "信息", /* INFO */
        "查看", /* VIEW */

        "动物园", /* ZOO */
        "展区", /* EXHIBIT */
        "动物", /* ANIMAL */
        "开始游戏", /* START_GAME */
        "照片", /* PICTURES */
        "选项", /* OPTIONS */
        "奖项", /* AWARDS */
        "说明", /* HELP */
        "退出", /* EXIT */

        "任务模式", /* GAME_MODE_TASK */
        "自由模式", /* GAME_MODE_FREE */
        "声音", /* SOUND */
        "振动", /* VIBRATION */
        "提示", /* TIPS */
        "重置游戏", /* RESET_GAME */
        "制作人员", /* CREDITS */
        "关于", /* ABOUT */
        "继续", /* CONTINUE_GAME */

        "目标", /* MISSION_LABEL */
        "重新开始", /* RESTART_GAME */
        "回主菜单", /* BACK_TO_MAIN_MENU */
        "我的相册", /* ALBUM */

        "目标", /* TARGET */
        "相册帮助", /* ALBUM_HELP */
        "语言", /* LANGUAGE */
        "游戏难度", /* DIFFICULTY */
        "一般", /* DIFFICULTY_NORMAL */
        "困难", /* DIFFICULTY_HARD */
        "开", /* ON */
        "关", /* OFF */

        "任务 #", /* MISSION */
        "照片 #", /* PHOTO # */
        "动物园状态", /* ZOO_STATUS */
        "创建展区", /* CREATE_EXHIBIT */
        "修建道路", /* BUILD_ROAD */
        "巡园", /* TOUR_ZOO */
        "放置建筑物", /* PLACE_BUILDING */
        "抓拍快照", /* TAKE_PHOTO */
        "游戏速度", /* GAME_SPEED */
        "问题查看", /* ADVISOR */
        "收养动物", /* PLACE_ANIMAL_INTO_EXHIBIT */
        "更改地形", /* MODIFY_TERRAIN */
        "放置物品", /* PLACE_ITEMS */
        "转换展区", /* CONVERT_EXHIBIT */
        "放置食物", /* PLACE_FOOD */
        "清洁滤水器", /* CLEAN_FILTER */
        "表演", /* PERFORM */
        "展区折旧出售", /* DEMOLISH */
        "移动动物", /* MOVE */
        "动物状态", /* ANIMAL_STATUS */
        "治疗动物", /* DOCTOR */
        "转换动物", /* CONVERT_ANIMAL */
        "训练动物", /* OPEN_LEARN_DIALOG */
        "动物百科", /* OPEN_ENCYCLOPEDIA */
        "动物顾问", /* ANIMAL_ADVISOR */
        "出售动物", /* SELL_ANIMAL */
        "",
        "信息", /* INFORMATION */
        "管理动物园", /* MANAGE_ZOO */
        "管理展区", /* MANAGE_EXHIBITS */
        "管理动物", /* MANAGE_ANIMAL */
        "滤水器", /* PURIFIER */
        "岩石和植物", /* ROCKS_PLANTS */
        "特技物品", /* EQUIPMENT */
        "移动物品", /* MOVE_SELECTION */

        /* terrain */
        "岩石", /* ROCK */
        "沙滩", /* BEACH */
        "雪地", /* SNOW */
        "浅水", /* WATER_SHALLOW */
        "深水", /* WATER_DEEP */

        /* animals */
        "大白鲨", /* GREAT_WHITE_SHARK */
        "绿海龟", /* GREEN_SEA_TURTLE */
        "蝠鲼", /* MANTA_RAY */
        "宽吻海豚", /* BOTTLENOSE_DOLPHIN */
        "冠企鹅", /* CRESTED_PENGUIN */
        "虎鲸", /* ORCA */
        "太平洋巨型章鱼", /* GIANT_PACIFIC_OCTOPUS */

        /* short animal names */
        "鲨鱼", /* SHARK */
        "海龟", /* TURTLE */
        "鳐鱼", /* RAY */
        "海豚", /* DOLPHIN */
        "企鹅", /* PENGUIN */
        "虎鲸", /* ORCA */
        "章鱼", /* OCTOPUS */

        /* named animals */
        "格蕾丝", /* SHARK_NAME */
        "比奇", /* DOLPHIN_NAME */

        /* descriptions */
        "确定将这个展区的所有物品折旧兑换 ^1?", /* WARNING_DEMOLISH */
        "出售物品", /* SELL_ITEM */
        "确定以 ^2 出售\n^1？", /* SELL_ITEM_FOR_MONEY */
        "出售动物", /* SELL_ANIMAL */
        "确定花费 ^2 来治疗\n^1?", /* HEAL_ANIMAL_FOR_MONEY */
        "^1 无需治疗", /* ANIMAL DOESNT_NEED_HEALING */

        // Specials
        "海豚钻圈", /* SPECIAL_DOLPHIN_HOOP_JUMP */
        "海豚跃杆", /* SPECIAL_DOLPHIN_POLE_JUMP */
        "虎鲸耍球", /* SPECIAL_ORCA_BALL_PLAY */
        "与海豚一起游泳", /* SWIM_WITH_DOLPHINS */

        // Filters
        "小型滤水器", /* SMALL_FILTER */
        "中型滤水器", /* MEDIUM_FILTER */
        "大型滤水器", /* LARGE_FILTER */

        // Buildings
        "热狗摊", /* HOTDOG_STAND */
        "饮料铺", /* SODA_STAND */
        "厕所", /* RESTROOM */
        "垃圾桶", /* TRASHCAN */
        "纪念品摊", /* SOUVENIR_STAND */
        "橡树", /* OAK_TREE */
        "松树", /* PINE_TREE */
        // Food
        "鱼杂", /* FISH_SCRAPS */
        "浮游动物", /* PLANKTON */
        "贝壳类动物", /* SHELLFISH */
        "海草", /* SEA_GRASS */
        "鱿鱼", /* SQUID */
        "鱼类", /* FISH */
        // Rocks & Plants
        "小型岩石", /* SMALL_ROCK */
        "大型岩石", /* BIG_ROCK */
        "蓝绿色珊瑚", /* BLUE_GREEN_CORAL */
        "火焰珊瑚", /* FIRE_CORAL */
        "桶状海绵", /* BARREL_SPONGE */
        "海藻林", /* KELP_FOREST */
        "羽毛海星", /* FEATHERSTAR */
        "海星", /* SEASTAR */
        "巨型海葵", /* GIANT_SEA_ANEMONE */

        "动物园大亨2（水族馆）", /* GAME_TITLE */

        "游戏暂停", /* GAME_PAUSED */
        "特技: ^1", /* SPECIAL: ^1 */
        "等级: ^1", /* LEVEL: ^1 */

        "空白栏", /* BLANK_SLOT */
        "<#> 选择动物", /* SLOT_ANIMAL */
        "<#> 更改性别", /* SLOT_GENDER */

        "相册", /* ALBUM */
        "拍摄目标", /* PHOTO_TARGETS */
        "照片已被保存在相册内。", /* PHOTO_SAVED */
        "删除照片", /* DELETE_PHOTO */
        "确定删除这张照片？", /* DELETE_PHOTO_MESSAGE */
        "确定重置游戏？", /* RESET_GAME_MESSAGE */
        "游戏重置完毕。", /* RESET_DONE_MESSAGE */
        "开启声音？", /* TURN_ON_SOUND */
        "确定退出游戏？", /* EXIT_GAME_MESSAGE */
        "确定返回主菜单？", /* BACK_TO_MAIN_MESSAGE */
        "确定重新开始游戏？你将丢失现有游戏进度记录。", /*ASK_RESTART_GAME_MESSAGE */

        "新任务", /* ADD_MISSION */
        "你已保存了一个任务游戏进度。如果要开始一个新任务，你之前的进度将被删除。确定这么做？",
        /* WARN_ADD_MISSION */

        "你的相册是空的。", /* EMPTY_ALBUM */
        "你的相册已满。你必须删除一些照片否则将无法保存新照片。", /* ALBUM_FULL */
        "你还没有任何展区。按 <*> 打开“管理动物园”菜单，然后选择“创建展区”来创建一个。",
        "你还没有收养任何动物！",
        "天数: ^1\n展区: ^2\n游客愉悦度: ^5% (^6)\n资金: ^7\n昨日盈利: ^8\n动物园等级: ^9",
        "天数: ^1\n展区: ^2\n游客愉悦度: ^5% (^6)\n动物园等级: ^9",

        "购买滤水器", /* BUY_NEW_PURIFIER */
        "这个展区已经有一个 ^1。你想将它折价出售来购买一个新的么？",
        /* PURIFIER_IN_TERRITORY_ASK_REPLACE */
        "这个展区还没有滤水器。你想购买一个么？",
        /* NO_PURIFIER_IN_TERRITORY_ASK_BUY */

        "^1 的功率是 ^2%。你确定想花费 ^3 来清洁它么?",
        /* CLEAN_PURIFIER_DESCRIPTION */
        "^1 无需清洁。", /* PURIFIER_DOES_NOT_NEED_CLEANING */
        "^1 发生故障。维修需花费^2。", /* BROKEN_PURIFIER_DESCRIPTION */

        "动物已死亡", /* ANIMAL_DEAD */

        "天数 ^1",
        /* DAY */
        "无限的",
        /* INFINITE */
        "$", /* CURRENCY_SYMBOL */

        "购买 ^1 需花费 ^2，你的资金不足。（余额：^3）",
        /* NOT_ENOUGH_MONEY_TO_PURCHASE */
        "你的资金不够。", /* NOT_ENOUGH_MONEY */
        "你不能把它放置在这儿！", /* CANT_PLACE_ITEM_AT_TARGET_LOCATION */
        "你不能在这这么做！", /* INVALID_ACTION */
        // Item descriptions
        "把滤水器放置在展区围栏外附近的草地上。", /* PURIFIER_DESC */
        "在你展区的最右边转角处设置一个入口，以方便游客和海豚一起游泳。", /* SWIM_ENTRANCE_DESC */
        "每个展区只能放置一个 ^1。", /* ONE_ITEM_PER_EXHIBIT_DESC */

        "已经超过展区的最大尺寸。请建造一个小一点的！", /* EXHIBIT_TOO_BIG */
        "抱歉，每个展区只能放置 ^1 个动物", /* REACHED_ANIMAL_LIMIT_EXHIBIT */
        "抱歉，每个动物园只能创建 ^1 个展区", /* REACHED_MAX_EXHIBIT_LIMIT */
        "请给 ^1 起个名字", /* NAME_ANIMAL */
        "重命名", /* RENAME_BUTTON */
        "在你当前的任务级别不可用", /* NOT_AVAILABLE_IN_TASK */

        // Tricks
        "跳杆", /* SPECIAL_DOLPHIN_JUMP_THROUGH_POLE */
        "钻圈", /* SPECIAL_DOLPHIN_JUMP_THROUGH_RING */
        "水上行走", /* WALK_RUN_ON_WATER */
        "空翻", /* DOLPHIN_FRONTFLIP */
        "向观众挥手", /* DOLPHIN_WAVING */
        "喷水", /* SPOUTING */
        "顶球", /* BALL_BALANCING */
        "水中跳跃", /* WATER_JUMP */

        /* Special training */
        "选择特技", /* SELECT_SPECIAL_HEADLINE */
        "设计演出", /* SELECT_SPECIAL_SUBLINE */
        " ^1 不会表演特技。", /* FAILED_ANIMAL_REASON_WRONG_ANIMAL */
        "没有 ^2 的物品，无法训练 ^1 这个特技。", /* FAILED_ANIMAL_REASON_NO_EQUIPMENT */
        "祝贺你！^1 已经学会这个特技的第 ^2 等级。", /* SUCCEEDED_LEVEL_UP */
        "你的训练成绩是 ^1%。请再试一次。", /* FAILED_TEST */
        "训练你的动物，请对照训练示意图，在光标移动到数字图标时按下对应的数字键。祝你好运！",
        /* TRAINING_INSTRUCTIONS */
        "这只动物已经充分接受了此项特技的训练。", /* FAILED_TOO_MUCH_TRAINING */
        "要创建一场表演，你必须拥有一只已经学会至少一种特技的宽吻海豚。", /* FAILED_NO_TRAINED_ANIMAL_FOR_SHOW */

        // Mission results
        "祝贺你！\n任务完成。", /* SPECIAL_MISSION_COMPLETED */
        "祝贺你！\n你已经完成了所有任务。", /* SPECIAL_ALL_MISSIONS_COMPLETED */
        "你的动物园破产了！任务失败。", /* ZOO_GAME_FAILED */
        "任务失败。", /* MISSION_FAILED */

        "^1 在自由模式中已解锁。", /* UNLOCKED_IN_FREE_MODE */
        "你的动物园没有麻烦。干得好！", /* ZOO_NO_PROBLEMS */
        "你的动物园变的更受欢迎了。", /* ZOO_MORE_POPULAR */
        "你的动物园的受欢迎度下降了一些。", /* ZOO_LESS_POPULAR */
        "游客们无法到达你的展区。", /* VISITORS_CANT_REACH_EXHIBIT */
        "游客们渴了！", /* VISITOR_IS_THIRSTY */
        "游客们饿了！", /* VISITOR_IS_HUNGRY */
        "游客们找不到厕所。", /* VISITOR_NEEDS_RESTROOM */
        "游客们找不到垃圾箱。", /* VISITOR_NEEDS_TRASHCAN */
        "游客们迷路了。", /* VISITOR_IS_LOST */
        "水上表演现在开始。", /* PERFORM_SHOW */
        "生态体系不适合 ^1.", /* ECOSYSTEM_NOT_OK_DESC */
        "一只小 ^1 诞生了。", /* BABY_ANIMAL_BORN */
        "^1 病了！", /* ANIMAL_SICK */
        "^1 饿了!", /* ANIMAL_HUNGRY */
        "^1 病死了!", /* ANIMAL_DIED_OF_ILLNESS */
        "^1 被攻击致死!", /* ANIMAL_KILLED_BY_AGGRESSIVE_ANIMAL */
        "^1 因饥饿而死!", /* ANIMAL_STARVED */
        "^1 由于陆地瘫压致死!", /* ANIMAL_DIED_ON_LAND */
        "^1 有些闷闷不乐，它拒绝进行表演!", /* ANIMAL_REFUSES_TO_SHOW_TEMPER */
        "^1 感到孤独，它需要一个朋友作伴!", /* ANIMAL_NEEDS_FRIEND */
        "^1 盼望能表演特技!", /* ANIMAL_EXPECTS_TO_PERFORM */
        "^1 需要加急服务!", /* ANIMAL_NEEDS_HOSPITAL */
        "^1 出了故障并急需维修!", /* PURIFIER_OUT_OF_ORDER */
        "宽吻海豚常见于世界各地的温带和热带海洋中。它们是聪明的社会性动物，终生都集群生活，彼此通过划水声，尖哨声和呼噜声来交流沟通。海豚主食鱼类，乌贼，贝壳类，并适宜在有大量小型岩石和海星的展区生活。当它们高兴时会热切盼望学习特技并乐于参加水上表演。", /* LEXICON_BOTTLENOSE_DOLPHIN */
        "绿海龟是最大型的海龟之一，身长可逾1米，重量可达200公斤。它们常见于温暖舒适的沿海水域，喜在沙滩上晒太阳和筑巢。它们得名于身体绿色的脂肪，而那来自于它们的主食海藻。人工饲养的绿海龟适宜生活在有小型岩石，火焰珊瑚和羽毛海星的展区。", /* LEXICON_GREEN_SEA_TURTLE */
        "蝠鲼是世界上体型最大的鳐鱼，体阔可7.6米，由于尾柄上长有倒钩刺，它们又被成为鬼鳐或魔鬼鱼，它们常见于世界各地的岛屿或珊瑚礁附近的温暖深海里。蝠鲼主要靠浮游生物为食，它们的眼部旁长有一对可以转动的鳍，可将食物送入口中。人工饲养的蝠鲼最适宜生活在有小型岩石和珊瑚的水中。它们的泳姿优雅，犹如空中展翅飞翔的鸟，是潜水者们赞不绝口的一道水底风景。", /* LEXICON_MANTA_RAY */
        "大白鲨被认为是所有鲨鱼中最为危险的一种，虽然从自然习性来看，它们受到来自人类的威胁更大些。它们的身体通常呈蓝色或灰色，而只有腹部呈白色，嘴部长且突出，并拥有极其凶狠的三角形及锯齿型牙齿。大白鲨通常生活在浅海，以捕食各种海洋动物为生，它们可以生吞体型是自身一半长度的动物，甚至都不用咀嚼。人工饲养大白鲨的主食通常由碎鱼块和鱼杂代替，生活在布置了海藻，火焰珊瑚和大型岩石的人工栖所内。", /* LEXICON_GREAT_WHITE_SHARK */
        "冠企鹅生活在冰天雪地，岩石耸立的南极岛屿上，它们以卓越的跳跃能力闻名：可以从水中一跃而起，直接跳上陡峭的海岸线，它们通常大量群集生活。冠企鹅非常擅长游泳，以在充满小型岩石和海藻林的水中捕食鱿鱼和鱼类为生。它们长着红色的眼睛，橙色的喙，以及头顶处明亮的黄色冠毛，使得他们非常容易被认出。虽然是所有企鹅中个头最小的一种，但在自己的领地被侵略时却表现的非常好斗。", /* LEXICON_CRESTED_PENGUIN */
        "虎鲸除了是海豚科中最大的品种之外，也是世界上游速最快的海洋动物之一，速度可高达55千米每小时。他们得名于自身的巨大胃口，各种鱼类和水栖哺乳动物都在它们的猎食名单中，但对人类却没有威胁。虎鲸生活在全球各大洋中，但常见于充满大型岩石，海星和海藻林的深海冷水中。他们是喜欢族群群居的高社会性动物，使用各种声音来交流沟通，并且每个族群都有各自的方言。由于虎鲸非常聪明，容易驯化且顽皮有趣，使得他们成为全球的水族馆公园都颇受欢迎的成员。", /* LEXICON_ORCA */
        "太平洋巨型章鱼是体型最大的无脊椎动物之一，直径可达9米，重量可逾110千克。它们生活在适合它们软性体质的充满小型岩石，海绵和海葵的深水中。巨型章鱼主食贝壳类生物，它们利用自己强有力的角喙将壳敲开。", /* LEXICON_GIANT_PACIFIC_OCTOPUS */
        "选择“管理动物园”中的“抓拍快照”来取出你的照相机。", /* CAMERA_HINT */

        // Help, publisher info and credits
        "\n游戏简介\n\n动物园大亨2（水族馆）将转至水中世界。更多新物种和新任务，及更简易清晰的操作将带给你更多乐趣！游戏完美整合了经营管理类游戏和宠物养成类游戏特色：玩家不仅需要照顾好动物们（包括喂养动物，治疗生病受伤的动物等），同时也需要训练它们完成一些特技表演来吸引更多游客参观，以赚取更多钱来更好的经营你的水族馆。\n\n游戏规则\n\n游戏中共有2种模式可供选择。任务模式能让你从各个不同角度来探索如何才能成为动物园大亨。从最基础的动物园创建开始，任务难度递增。完成任务可以解锁自由模式中某些动物的使用权限。自由模式好像一个巨大的百宝箱，你可以尝试随心所欲地建造令人惊异艳羡的展区，而完全不用考虑资金的问题。\n\n按键说明\n\n导向键或 <1>, <2>, <3>, <4>, <6>, <7>, <8>, <9> - 移动光标。\n确认键或 <5> - 选择。\n<*> - 管理动物园。\n<0> - 选择展区。\n<#> - 选择动物。",
        "\n蓝湾示例传媒\n代理发行\n\n发行商网站\nhttp://www.publisher\n.example\n\n客服电话\n000-00000000\n\n客服EMAIL\nservice@publisher\n.example\n\n开发商:EXAMPLE GAMES公司\n\n动物园大亨2（水族馆） 手机版\n\n(C) EXAMPLE GAMES 2007 Example Games 以及 Example Games 标志都是Example Games在不同国家的注册商标或商标，并在Example Games授权许可下使用。 (C) 2007 Sample Corporation版权所有。 Sample, Zoo Tycoon, Marine Mania 以及 Sample Publishing 标志都是Sample集团公司的商标，并在 Sample授权许可下使用。 Coral Works 以及 Coral Works 标志是 Coral Works, LLC 的商标。\n\n如需技术支援，请联系 Example Games: support@developer.example",
        "Polar 无线\n\n程序:\nAlex Stone\nBen Carter\n\n美工:\nChris Field\nDan Brooks\nEli Grant\nFay Morgan\n\n策划:\nAlex Stone\n\n测试:\nGus Reed\n\n制作人:\nHal Turner\nIan Walsh\n\nSAMPLE / CORAL WORKS\n\n特别鸣谢:\nJo Adams\nKim Baker\nLee Clark\nMax Dunn\nNed Evans\nOlive Frost\nPat Green\nQuinn Hale\nRay Irving\nSam Jones\nTess King\nUma Lane\nVal Moore\nWren Nash\n\nEXAMPLE GAMES\n\n高级策划:\nZoe Price\n\n特别鸣谢:\nAmy Bell\nBo Cole\nCal Dean\nDee Ellis\nEd Ford\nFlo Gray\nGil Hart\nHope Ives\nJay Kerr\n\n更多精彩游戏 www.developer.example",

        // Awards
        "动物园大奖",
        "你获得了一个奖项\n",
        "海洋驯兽员银奖",
        "教会4个等级3的特技。",
        "海洋驯兽员金奖",
        "教会所有海豚等级5的特技。",
        "消费者满意金奖",
        "取得100％的游客愉悦度。",
        "海洋任务大奖",
        "完成所有任务。",
        "动物园大亨奖",
        "你的银行存款中有 ^1。",
        "动物园出席率奖",
        "25名游客参观你的动物园。",
        "1周年纪念奖",
        "你的动物园开张满1年。",
        "最佳动物园银奖",
        "动物园等级达到1500。",
        "最佳动物园金奖",
        "动物园等级达到2500。",
        "海洋宝贝奖",
        "促成3种不同种类的动物产下幼仔。",
        "优质展区奖",
        "让你的海豚愉悦度达到100％。",
        "拍摄挑战奖",
        "完成所有的拍摄挑战任务。",

        // Photo targets
        "目标完成",
        "动物园新闻月刊",
        "动物园新闻月刊的编辑想要一张游客愉快的同海豚一起游泳的照片。",
        "野生生物日历",
        "世界野生生物日历编辑部想要一张冠企鹅跳入水中的照片。",
        "精粹海报",
        "精粹海报公司想要一张海豚表演水上行走的照片。",
        "鲸类文摘",
        "鲸类文摘杂志想要一张海豚表演任意跳跃特技的照片。",
        "国际海洋研究",
        "国际海洋研究杂志想要一张有3个以上冠企鹅的照片来宣传你的动物园。",
        "国家动物园联盟",
        "国家动物园联盟杂志需要一张任意种类的动物宝宝和妈妈的亲子合照。",
        "野生生物日历 #2",
        "世界野生生物日历编辑部想要一张绿海龟出水的照片。",
        "鲸类文摘 #2",
        "鲸类文摘杂志想要一张虎鲸表演水中跳跃的照片。",

        // Mission tutorials
        "欢迎来到动物园大亨2（水族馆）手机版, 在游戏中你可以创建令人兴奋不已的水中展区。",
        "作为一个新雇员，你可以通过取悦大白鲨“格蕾丝”来获得首次晋升。愉悦的动物对动物园而言非常重要，因为他们可以取悦游客并带来等多的收入。",
        "为了让格蕾丝高兴，在她的展区放置一些她喜欢的物品。先从食物开始吧。\n按 <0> 键打开“管理展区”菜单。",
        "可通过“管理展区”在展区内放置食物和其他物品。\n选择“放置食物”来给格蕾丝挑选一些食物。",
        "大白鲨喜欢一种称为“鱼杂”的鱼肉制品。在列表中选中它，并按下“购买”键。",
        "移动光标至展区的空闲空间，按“放置”键，就可以放置食物。",
        "如果动物喜欢你放置的物品，他将做出绿色笑脸的图标以表示感谢。而如果是不喜欢的物品，它将做出红色生气的脸的图标以表示它的厌恶。",
        "现在我们来为格蕾丝挑选一些物品。重新打开“管理展区”菜单，然后选择“放置物品”。",
        "按 <左> 和 <右> 键来选择需要放置物品的种类。",
        "格蕾丝特别喜欢“大型岩石”和“海藻林”，这些都可以在“岩石和植物”选项中找到。为了能顺利完成任务，在她的展区放置一些以使她高兴。",
        "按 <#> 打开“管理动物”菜单，然后选择“动物状态”可以查看你的动物的愉悦度。",
        "祝贺你被晋升为高级动物顾问。\n创建2个包含不同物种的展区以获得下次晋升。\n按 <*> 打开“管理动物园”菜单来开始创建。",
        "通过“管理动物园”菜单，你可以查看你的动物园状态，拍摄照片，以及管理所有展区外的事务。按下“创建展区”图标来创建你的第一个展区。",
        "将光标移动到你想要放置展区一角的位置，然后选择“放置”。拖动光标到你想要放置展区另一角的位置，然后再选择“放置”。",
        "干得好！我们来挑选一个动物放进去。按  <0> 打开“管理展区”菜单，然后选择“收养动物”。",
        "放置好展区后，调整一下地形以使环境更适合展区内的动物们。按  <0> 打开“管理展区”菜单，然后选择“更改地形”。",
        "水深可被设置为2种深度。蝠鲼更喜欢“深水”。",
        "你可以选择沙滩，岩石和雪地地形以在展区内建造一些陆地。绿海龟喜欢生活在有沙滩的沿海水域。",
        "将光标移动到你想放置的位置，选择“放置”，然后按“返回”完成陆地建造。",
        "选择完水深种类后，点击展区内的任意位置即可改变水深。",
        "好极了！接着我们来为其他动物创建你的第二个展区。",
        "现在在你的展区内放置一些物品以取悦你的动物们，这样你就可以获得第二次晋升。\n按 <#> 打开“管理动物”菜单，然后选择书本的图标，可以打开动物大百科，以更好了解每种动物的需要。",
        "祝贺你被晋升为驯兽员。\n你的新工作是教会宽吻海豚“比奇”特技来取悦游客们。\n首先按 <#> 选择“比奇”，接着打开“管理动物”菜单，然后选择“训练动物”。",
        "教授特技，请对照训练示意图，在光标移动到数字图标时按下对应的数字键。",
        "在“比奇”开始学习跃杆或钻圈前，你必须在她的展区放置特技道具。按 <0> 然后你可以在“放置物品”选项中找到它们。",
        "你已经放置了一样特技道具，现在你可以教“比奇”新的特技了！",
        "教会“比奇”3个等级1的特技，你就可以得到下一次晋升机会。",
        "现在你接手整顿一个已被人们忽视的动物园，但现状之糟糕令人震惊。\n让大家看看你的本领，拯救所有动物。",
        "首先，由于滤水器故障导致水变的很脏。打开“管理展区“菜单，然后选择“清洁滤水器”来维修它们。",
        "修理完滤水器，水质马上可以变干净，但别忘了做常规检查。",
        "因为水变脏，你的动物们都病了。\n打开“管理动物”菜单，然后选择“治疗动物”来给予它们治疗。",
        "你的动物园正逐渐恢复原貌。治疗其他生病的动物并使他们高兴，这样你就可以获得晋升。\n按 <#> 并咨询一下顾问，可以帮助你找到动物们和动物园现存的一些问题。",
        "现在你的动物园被允许收养虎鲸了。\n作为新任的娱乐部经理，集你所能来给虎鲸创建一个舒适的展区，并在组织水上表演之前教会它2种特技。",
        "现在你的虎鲸已经学会了2种特技，你可以准备组织一场水上表演了。\n首先按 <0> 打开“管理展区”菜单，然后选择“表演”。",
        "要组织表演,按 <#> 来选择动物,然后通过按 <左> 和 <右> 在特技栏中填上要表演的特技。\n按 <下> 移动到下一个特技栏。",
        "如果想更改已选择的特技, 按 <上> 返回到前一个特技栏。\n如果你已经组织好了表演内容, 按 <保存>。 按 <返回> 可以继续修改。",
        "为了赢得胜利，你需要改进你的水上表演，直到你的动物园等级达到400。你可以打开“管理动物园”，并选择“动物园状态”以随时查看你的动物园等级。",
        "祝贺你，你已经被晋升为动物园经理，在我们的新动物园里你将负责提升游客愉悦度。\n首先连通入口和展区之间的道路，这样游客可以游览整个动物园。\n按 <*> 打开“管理动物园”菜单, 然后选择 <修建道路>。",
        "修建道路的步骤：移动光标至道路起始处并按下“创建”。拖拽光标至道路结束点处并再次按下“创建”。\n你也可以点击并选中一段道路然后选择“折价出售”来删除道路。\n按“返回”完成道路修建。",
        "尝试修建一些道路以使游客能够到达你的展区，但是别忘了在展区外围留一圈草地，否则你的滤水器就没地方放了！",
        "就像动物们一样，游客们同样也有诸多需求！你可以放置一些建筑物来满足他们游园时的需要。放置建筑物的步骤：按 <*> 打开“管理动物园”菜单,然后选择“创建建筑物”。",
        "在游客有便意的时候他们必须找到厕所，不然他们会离开。",
        "饮料铺能为游客解燃眉之渴，以使他们在园内一直玩得开心。",
        "热狗是一种经典美国食品。",
        "树木不仅可以使你的动物园看上去更漂亮，而且也可以增加游客愉悦度。",
        "如果游客找不到丢置废弃物的垃圾箱，他们会不高兴的。",
        "兴高采烈的游客们会购买各种纪念品，这可以增加你的收入。",
        "你可以在你的海豚展区开一个特殊入口，让游客们体验一下与海豚一起游泳的感受。",
        "开设特殊入口的步骤：打开“管理展区”菜单，然后选择“放置物品”并在物品列表中选择“与海豚一起游泳”。",
        "将它放置在你展区最右边的转角处，然后修建一条单独的通向入口的道路，以方便游客使用。",
        "你的新动物园已经开始成型。请将注意力集中在游客愉悦度上，当动物园等级达到700才算赢得胜利。",
        "动物产下幼仔能给你的动物园带来很好的声望。\n在同一个展区内放置2只冠企鹅，使他们足够愉悦直至交配、产仔。",
        "你的企鹅宝宝造成很大轰动。\n让虎鲸也产下幼仔以赢得胜利。",

        // Mission goals
        "通过取悦大白鲨格蕾丝来获得你的首次晋升。",
        "创建2个包含不同物种的展区，并让动物们感到愉快以获得下次晋升。",
        "你的新工作是教会宽吻海豚“比奇”3种特技来取悦游客们。",
        "整顿一个已被人们忽视的动物园，清洁池水并治愈所有动物们。让动物们感到愉快以获得下次晋升。",
        "收养一条虎鲸并教会它2种特技来组织一场水上表演，然后使动物园等级到达400，以获得下一次晋升。",
        "尝试放置一些建筑物并修建一些道路以便游客们游园。使动物园等级到达700，以获得下一次晋升。",
        "让冠企鹅和虎鲸产下幼仔，以获得下一次晋升。",
        "创建3个独一无二的展区，赚取 ^1 并使动物园等级达到 ^2。",
        "创建一个大型动物园，令那些野生生物表演爱好者们喜欢它。\n- 等级达到 ^2。\n- 游客愉悦度达到 ^3%。\n- 赚取 ^1。",
        "是时候去创建你的杰作了。\n- 等级达到 ^2。\n- 游客愉悦度达到 ^3%.",

        // Tips
        "在动物园大亨2（水族馆）手机版中，当你专注于建造展区，使动物们和游客们开心，有效的管理使用资金以及美化你的动物园时，你既能找到乐趣又能赚大钱",
        "任务模式能让你从各个不同角度来探索如何才能成为动物园大亨。从最基础的动物园创建开始，任务难度递增。完成任务可以解锁自由模式中某些动物的使用权限。",
        "自由模式好像一个巨大的百宝箱，你可以尝试随心所欲地建造令人惊异艳羡的展区，而完全不用考虑资金的问题。",
        "欢迎来到动物园大亨2（水族馆）手机版。",
        "按 <*> 并选择“创建展区”就可以开始创建你的首个吸引人的作品。",
        "按  <0> 并选择“收养动物”，这样可以在你的新展区里放置动物。",
        "按 <0> 并选择“购买食物”来喂养动物。",
        "按 <0> 然后选择“更改地形”可以改变你的展区以适应动物的天然习性。",
        "按 <#> 打开“管理动物”菜单，然后选择书本的图标，可以打开动物大百科，以更好了解每种动物的需要。",
        "海豚可以学会特技并在水上演出中展示。",
        "按 <0> 然后选择 <放置物品> ，在你的展区内增加一些岩石和植物以更好的适应动物们的天然习性。",
        "如果展区的水太脏，动物们就可能生病。增加一些滤水器，按 <0>并选择“清洁滤水器” 可以清洁它们。",
        "按 <*> 选择<修建道路>来为游客们创建游园道路。",
        "建造一些热狗摊，饮料铺，厕所和垃圾箱以使游客在游园时感到愉快。",
        "按 <*>，选择<拍摄快照> 可以照相。",
        "按 <#> 并选择<训练动物>来教 ^1学习特技。",
        "按 <0> 并选择 <表演>来组织水上表演以吸引游客。",
        "选择 <暂停>，然后 <照片>，可以查看你已拍的照片。",
        "选择 <暂停>，然后 <照片>，最后“目标”可以查看拍摄挑战任务。",

        // Advisor hints
        "^1 现在很高兴… 你可以不用管它了!",
        "^1 需要更多水中空间... 建造一个更大的展区或者减少现有动物数量。",
        "^1 需要更多陆上空间... 使用“更改地形”选项来增加展区的陆地量。",
        "^1 不喜欢展区内的陆地... 使用“更改地形”选项来移除。",
        "^1 需要深水... 使用“更改地形”选项来更改展区内的水深。",
        "^1 需要浅水... 使用“更改地形”选项来更改展区内的水深。",
        "^1 不喜欢这个展区…查看动物大百科以了解它喜欢什么样的生态体系。 ",
        "^1 不喜欢待在这么肮脏的水里…选择“管理展区”菜单中的“清洁滤水器”选项来清理展区的滤水器。",
        "^1 找不到它最喜欢的食物…查看动物大百科以了解它喜欢什么样的食物。",
        "^1 病了…选择“管理动物”菜单中的“治疗动物”选项来帮它恢复健康。",
        "^1 感到孤独，需要朋友作伴…选择“管理展区”菜单中的“收养动物”来为它找个伴。",
        "^1 热切想要表演…选择“管理动物”菜单中的“训练动物”来教授它特技，然后在同一菜单中选择<表演>选项来组织一场水上表演。"
    };

    /**
     * Argument buffer for the next template; slot k is what a ^(k+1) marker picks up, so ^1 reads
     * slot 0. It stays null until initMessages runs. Entries are never cleared, so a slot not
     * written for the current message still holds what an earlier message put there.
     */
    public static String[] messages;
    /**
     * Index of the next slot appendMessage writes; fillPlaceholders sets it back to 0, which lets
     * each message start filling from slot 0 again.
     */
    public static int messageCount;

    /**
     * Must run before the first append, and it also switches on substitution, because
     * fillPlaceholders returns templates unchanged while messages is null.
     */
    public static final void initMessages()
    {
        // Ten slots, though a single-digit marker can only reach slots 0 to 8, since ^9 maps to
        // slot 8. Calling this again discards any queued arguments but leaves messageCount where
        // it was.
        messages = new String[10];
    }

    /**
     * Raw template lookup with no bounds check and no substitution of markers.
     */
    public static final String getString(int id)
    {
        // A negative id, or one at or past strings.length, throws ArrayIndexOutOfBoundsException
        // here.
        return strings[id];
    }

    public static final void appendInt(int v)
    {
        // Queues v as decimal text in the next argument slot, for example -42 becomes "-42".
        appendMessage(Integer.toString(v));
    }

    /**
     * Slots fill strictly in order, so a template that skips numbers still needs those slots
     * filled. The status text using ^1, ^2 and ^5 to ^9 needs nine appends, and slots 2 and 3 hold
     * values it never shows.
     */
    public static final void appendMessage(String message) {
        // The post-increment stores into the current slot and then advances, so three calls fill
        // slots 0, 1 and 2 for ^1, ^2 and ^3. An eleventh append with no getText in between runs
        // past the ten slots and throws ArrayIndexOutOfBoundsException. Before initMessages, an
        // append throws NullPointerException.
        messages[messageCount++] = message;
    }

    // Puts the currency symbol (string 182) before a single-char symbol, or its second char after the amount
    public static final String formatCode(int code)
    {
        String format = getString(182);
        // A one-character entry is used as a prefix symbol: with "$" and code 250 the result is
        // "$250".
        if (format.length() == 1)
        {
            return format + code;
        }
        else
        {
            // Otherwise only the character at index 1 is used, placed after the number, and the
            // entry must be at least two characters long or charAt throws. The leading empty
            // string makes the whole expression string concatenation from the start. Without it,
            // code plus a char would be added as ints and the symbol would turn into digits.
            return "" + code + format.charAt(1);
        }
    }

    public static final void appendCode(int code)
    {
        // Formats an amount through formatCode and queues the result as the next argument, so a
        // money marker receives the symbol and the number as one piece of text.
        appendMessage(formatCode(code));
    }

    public static final String getText(int id)
    {
        // A negative id returns null before the buffer is touched, so queued arguments and
        // messageCount carry over to the next call, and callers have to handle the null.
        if (id < 0) return null;
        // Ids at or past the array length still throw from getString. Substitution uses up the
        // queued arguments, so after this call the next append writes slot 0 again.
        return fillPlaceholders(getString(id));
    }

    // Replaces each "^N" with the N-th appended message
    public static final String fillPlaceholders(String original)
    {
        // Before initMessages there is no buffer, so the template comes back with its markers
        // intact and messageCount is left alone.
        if (messages == null) return original;
        // Rewinds the counter before scanning, but the slot contents stay. The markers below
        // therefore read the arguments appended since the previous rewind, and the next append
        // after this call overwrites slot 0.
        messageCount = 0;
        StringBuffer buf = new StringBuffer();
        // lastReplace marks the start of the template text not yet copied; caret holds the
        // position of each marker found.
        int lastReplace = 0, caret;
        // Scans left to right from lastReplace and treats every caret in the template as a marker,
        // so a literal caret cannot appear in the output.
        while ((caret = original.indexOf('^', lastReplace)) >= 0)
        {
            // Copies the text before the marker, and the post-increment leaves caret on the digit
            // that follows the caret sign.
            buf.append(original.substring(lastReplace, caret++));
            // The digit minus '1' picks the slot, so the marker's number decides which argument it
            // gets, not its order in the text. For "确定以 ^2 出售\n^1？" with "A" then "B" appended, ^2
            // takes slot 1 ("B") and ^1 takes slot 0 ("A"). Only one digit is read, so ^10 prints
            // slot 0 followed by "0". A caret as the last character makes charAt throw
            // StringIndexOutOfBoundsException, and an unset slot is appended by StringBuffer as
            // the text null.
            buf.append(messages[original.charAt(caret++) - '1']);
            // Resumes the search just past the digit, so the argument text inserted into the
            // output is never scanned for markers.
            lastReplace = caret;
        }
        // Copies whatever follows the last marker; with no marker at all this is the whole
        // template.
        buf.append(original.substring(lastReplace));
        return buf.toString();
    }
}
