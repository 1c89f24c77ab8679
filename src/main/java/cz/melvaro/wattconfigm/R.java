package cz.melvaro.wattconfigm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int background = 0x7f090000;
        public static final int black = 0x7f090001;
        public static final int chartEmpty = 0x7f090002;
        public static final int chartLtCons = 0x7f090003;
        public static final int chartNtCons = 0x7f090004;
        public static final int chartProduced = 0x7f090005;
        public static final int chartSelfCons = 0x7f090006;
        public static final int chartSurplus = 0x7f090007;
        public static final int dim_foreground_dark = 0x7f090008;
        public static final int headerBkg = 0x7f090009;
        public static final int textError = 0x7f09000a;
        public static final int textSuccess = 0x7f09000b;
        public static final int valueCommon = 0x7f09000c;
        public static final int valueImportant = 0x7f09000d;
    }

    public static final class drawable {
        private drawable() {}
        public static final int appwidget_dark_bg = 0x7f020000;
        public static final int bg_btn_refresh = 0x7f020001;
        public static final int refresh_white_48x48 = 0x7f020002;
        public static final int screen = 0x7f020003;
        public static final int widget_preview = 0x7f020004;
    }

    public static final class id {
        private id() {}
        public static final int btnRefresh = 0x7f030000;
        public static final int imageChart = 0x7f030001;
        public static final int main = 0x7f030002;
        public static final int table = 0x7f030003;
        public static final int textInfo = 0x7f030004;
        public static final int textStatsPhaseConsumptionHT = 0x7f030005;
        public static final int textStatsPhaseConsumptionLT = 0x7f030006;
        public static final int textStatsPhaseConsumptionSelf = 0x7f030007;
        public static final int textStatsPhaseProduction = 0x7f030008;
        public static final int textStatsPhaseSurplus = 0x7f030009;
        public static final int textTitle = 0x7f03000a;
    }

    public static final class layout {
        private layout() {}
        public static final int widget_stats = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static final int activity_name = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int diKWH = 0x7f060002;
        public static final int diStatsConsumptionHT = 0x7f060003;
        public static final int diStatsConsumptionLT = 0x7f060004;
        public static final int diStatsConsumptionSelf = 0x7f060005;
        public static final int diStatsProductionLabel = 0x7f060006;
        public static final int diStatsSurplus = 0x7f060007;
        public static final int empty = 0x7f060008;
        public static final int emptyValue = 0x7f060009;
        public static final int launcher_name = 0x7f06000a;
        public static final int msgNoWidgetData = 0x7f06000b;
        public static final int symbolColon = 0x7f06000c;
        public static final int unitAngle = 0x7f06000d;
        public static final int unitTemp = 0x7f06000e;
    }

    public static final class style {
        private style() {}
        public static final int BlockSized = 0x7f070000;
        public static final int ContainerDataItems = 0x7f070001;
        public static final int LabelDataItem = 0x7f070002;
        public static final int ValueDataItemRO = 0x7f070003;
        public static final int WidgetLabelDataItem = 0x7f070004;
        public static final int WidgetValueDataItemRO = 0x7f070005;
    }

    public static final class xml {
        private xml() {}
        public static final int config = 0x7f080000;
        public static final int stats_widget_info = 0x7f080001;
    }
}
