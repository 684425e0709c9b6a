package com.miletor.basketball;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.miletor.basketball";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.54";
  public static final String SIMULATION_SERVER_ADDRESS = "ws://127.0.0.1:8095";
  public static final int FW_ST008_VERSION = Integer.parseInt("17");
  public static final int FW_ST010_BMX_VERSION = Integer.parseInt("1");
  public static final int FW_ST010_BMX_RESOURCE = R.raw.fw_st010_bmx_v1_0_0_rc_138;
  public static final int FW_ST011_LSM_LIS_VERSION = Integer.parseInt("1");
  public static final int FW_ST011_LSM_LIS_RESOURCE = R.raw.fw_st011_v1_0_0_rc_138;
  public static final int FW_ST012_BMX_VERSION = Integer.parseInt("1");
  public static final int FW_ST012_BMX_RESOURCE = R.raw.fw_st012_bmx_v1_0_0_rc_138;
  public static final int FW_ST012_LSM_LIS_VERSION = Integer.parseInt("1");
  public static final int FW_ST012_LSM_LIS_RESOURCE = R.raw.fw_st012_lsm_lis_v1_0_0_rc_138;
  public static final int VERSION_CODE = 1043;
  public static final String ndkdir = "/home/jenkins/sdk/ndk";
}
