package com.milelor.jexam.s001;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class xml {
        public static final int network_security_config=0x7f080000;
    }
    public static final class style {
        public static final int big=0x7f070000;
        public static final int examtitle=0x7f070001;
        public static final int mm=0x7f070002;
        public static final int ss=0x7f070003;
        public static final int ss2=0x7f070004;
        public static final int tt=0x7f070005;
        public static final int wusjpDialogTheme=0x7f070006;
        public static final int wusjpDialogTheme2=0x7f070007;
    }
    public static final class string {
        public static final int about=0x7f060000;
        public static final int about1=0x7f060001;
        public static final int about_msg1=0x7f060002;
        public static final int about_msg3=0x7f060003;
        public static final int about_msg4=0x7f060004;
        public static final int allow=0x7f060005;
        public static final int app_name=0x7f060006;
        public static final int application_error=0x7f060007;
        public static final int buy_button=0x7f060008;
        public static final int cc=0x7f060009;
        public static final int checkDrm=0x7f06000a;
        public static final int check_license=0x7f06000b;
        public static final int checking_license=0x7f06000c;
        public static final int connectError=0x7f06000d;
        public static final int connectError2=0x7f06000e;
        public static final int connectNetworkFirst=0x7f06000f;
        public static final int correct_ans=0x7f060010;
        public static final int dont_allow=0x7f060011;
        public static final int drmFail=0x7f060012;
        public static final int drmNo=0x7f060013;
        public static final int drmOk=0x7f060014;
        public static final int exit=0x7f060015;
        public static final int exitMsg=0x7f060016;
        public static final int exitMsg2=0x7f060017;
        public static final int expire=0x7f060018;
        public static final int help1=0x7f060019;
        public static final int homepage_uri=0x7f06001a;
        public static final int limithelp=0x7f06001b;
        public static final int noacc1=0x7f06001c;
        public static final int noacc2=0x7f06001d;
        public static final int noacc3=0x7f06001e;
        public static final int noacc4=0x7f06001f;
        public static final int noacc5=0x7f060020;
        public static final int noanswer=0x7f060021;
        public static final int noexit=0x7f060022;
        public static final int nohdmi=0x7f060023;
        public static final int ok_button=0x7f060024;
        public static final int period=0x7f060025;
        public static final int period2=0x7f060026;
        public static final int privateActivity=0x7f060027;
        public static final int programName=0x7f060028;
        public static final int quit_button=0x7f060029;
        public static final int retrievingData=0x7f06002a;
        public static final int retry_button=0x7f06002b;
        public static final int right_ans=0x7f06002c;
        public static final int start=0x7f06002d;
        public static final int unlicensed_dialog_body=0x7f06002e;
        public static final int unlicensed_dialog_retry_body=0x7f06002f;
        public static final int unlicensed_dialog_title=0x7f060030;
        public static final int welcome2=0x7f060031;
        public static final int welcome3=0x7f060032;
        public static final int wrong_ans=0x7f060033;
    }
    public static final class raw {
        public static final int start_001=0x7f050000;
        public static final int stop_002=0x7f050001;
    }
    public static final class layout {
        public static final int ie=0x7f040000;
        public static final int main=0x7f040001;
        public static final int welcome=0x7f040002;
    }
    public static final class id {
        public static final int Smsg=0x7f030000;
        public static final int ie=0x7f030001;
        public static final int imageView1=0x7f030002;
        public static final int overlap=0x7f030003;
        public static final int timeText=0x7f030004;
        public static final int wVersion=0x7f030005;
    }
    public static final class drawable {
        public static final int desk=0x7f020000;
        public static final int ic_exit=0x7f020001;
        public static final int ic_help=0x7f020002;
        public static final int ic_list=0x7f020003;
        public static final int ic_pause=0x7f020004;
        public static final int ic_play=0x7f020005;
        public static final int ic_pre=0x7f020006;
        public static final int ic_sound_off=0x7f020007;
        public static final int ic_sound_on=0x7f020008;
        public static final int ic_stop=0x7f020009;
        public static final int ic_uninstall=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int proglogo3=0x7f02000c;
        public static final int proof=0x7f02000d;
        public static final int wusjp=0x7f02000e;
    }
    public static final class color {
        public static final int backg=0x7f010000;
        public static final int black=0x7f010001;
        public static final int darkgreen=0x7f010002;
        public static final int green=0x7f010003;
        public static final int lightblue=0x7f010004;
        public static final int lightblue2=0x7f010005;
        public static final int pink=0x7f010006;
        public static final int red=0x7f010007;
        public static final int white=0x7f010008;
    }
}
