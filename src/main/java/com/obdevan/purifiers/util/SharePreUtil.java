/*
 * Persists app settings and a list of device mids in Android SharedPreferences. The constructor
 * assigns the static sp and editor and reloads midList from disk. It must therefore run before
 * removeMID, saveArray, loadArray or any getter or setter, and each new instance rebinds those
 * handles for every caller. midList lives in memory and is mirrored on disk as a count key plus
 * one key per index: saveArray writes memory to disk and loadArray reads it back. setMid1 and
 * addMid1 append to the list and save it, while removeMID and clearMid drop the indexed keys
 * before the list changes.
 */
package com.obdevan.purifiers.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps two preference files. getSharePre opens "ObdeVanPurifiers", while the instance getters and
 * setters and the mid list use "HouseTale", so a value written through one is not visible through
 * the other. Every setter commits synchronously on the calling thread.
 */
public class SharePreUtil {

    /**
     * Public and not final, so reassigning it switches which file getSharePre opens.
     */
    public static String NAME = "ObdeVanPurifiers";

    public static String SHARE_LOGIN_USERNAME = "USER_LOGIN_USERNAME";// 用戶名称
    public static String SHARE_LOGIN_USERPASSWORD = "SHARE_LOGIN_USERPASSWORD";// 用戶密碼
    public static String SHARE_LOGIN_MEMORYUSER = "SHARE_LOGIN_MEMORYUSER"; // 是否记住用户

    public static String ConnID = "ConnID";//设备连接标识
    /**
     * Shared by all instances and static methods; it is the in-memory copy that saveArray writes
     * and loadArray refills, so edits made directly to it reach disk only when saveArray runs.
     */
    public static List<String> midList = new ArrayList<String>();
    /**
     * Joined with an index to form one key per entry, e.g. "MID_LIST_0" for the first mid;
     * MID_LIST_SIZE holds how many such keys loadArray reads.
     */
    public static String MID_LIST = "MID_LIST_";
    public static String MID_LIST_SIZE = "MID_LIST_SIZE";
    public static String PASS_LIST = "PASS_LIST";
    /**
     * Opens the "ObdeVanPurifiers" file, not the "HouseTale" file behind sp.
     */
    public static SharedPreferences getSharePre(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sp;
    }    // 定义一个读取SP文件的方法

    /**
     * Returns the shared list object itself, so changes made through it alter what saveArray later
     * writes.
     */
    public static List<String> getMidList() {
        return midList;
    }

    /**
     * Replaces the shared reference without saving; a later constructor call clears this same list
     * object and refills it from disk.
     */
    public static void setMidList(List<String> midList) {
        SharePreUtil.midList = midList;
    }
    //删除用户mid 删除特定用户的mid
    public static void removeMID(String mid) {
        if (mid != null) {
            // Removes the key for every current index before the list shrinks, so the key at the
            // old last index does not remain; e.g. removing b from [a,b,c] clears MID_LIST_0..2,
            // then saveArray writes a and c to indices 0 and 1 with size 2.
            for (int i = 0; i < midList.size(); i++) {
                editor.remove(MID_LIST + i);
            }
            editor.commit();
            // List.remove drops only the first equal entry; if mid is absent the list is unchanged
            // but is still rewritten.
            midList.remove(mid);
            saveArray();
        }
    }

    public static boolean saveArray() {
        // The size is written first so loadArray knows how many index keys to read; a null entry
        // gets no key and is read back as null through loadArray's default.
        editor.putInt(MID_LIST_SIZE, midList.size());
        for (int i = 0; i < midList.size(); i++) {
            editor.remove(MID_LIST + i);
            if (midList.get(i) != null)
                editor.putString(MID_LIST + i, midList.get(i));
        }
        // Returns whether commit succeeded in writing to disk.
        return editor.commit();

    }

    public static void loadArray(Context mContext) {
        // Clears in place rather than creating a new list, so a reference obtained earlier from
        // getMidList sees the reloaded contents.
        midList.clear();
        // With no saved size the count is 0 and the list stays empty.
        int size = sp.getInt(MID_LIST_SIZE, 0);
        for (int i = 0; i < size; i++) {
            midList.add(sp.getString((MID_LIST + i), null));
        }
    }


    private static final String IS_FIRST = "is_first";
    private static final String PLACE_ID = "place_id";
    private static final String USER = "user";
    private static final String USER_ID = "user_id";
    private static final String PASSWORD = "password";
    private static final String PLACE = "place";
    private static final String MID_1 = "mid_1";
    private static final String IS_START = "is_start";
    private static final String LEFT_TIME = "left_time";
    private static final String PASS_1 = "pass_1";
    private static final String ROOM_TVOC = "room_tvoc";
    private static final String ROOM_TEMP = "room_temp";
    private static final String ROOM_HUMI = "room_humi";
    private static final String ROOM_PM = "room_pm";
    private static final String OUT_PM = "out_pm";
    private static final String OUT_HUMI = "out_humi";
    private static final String OUT_TEMP = "out_temp";
    private static final String OUT_WEATHER_NO = "out_weather_no";





    /**
     * Static, so every instance and static method share the handle bound by the most recently
     * constructed instance; it is null until the first constructor call.
     */
    private static SharedPreferences sp;
    private static final String APPSET_SHARED = "HouseTale";
    /**
     * One editor is reused for all writes, so edits left pending by one method are committed by
     * whichever commit runs next.
     */
    private static SharedPreferences.Editor editor;
    private Context context;

    public SharePreUtil(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(APPSET_SHARED, Context.MODE_PRIVATE);
        editor = sp.edit();
        // Reloading here replaces any in-memory midList entries that were not yet saved with the
        // stored list.
        loadArray(context);
    }

    public String getLeftTime() {
        // "1040" is returned when no left time has been stored.
        return sp.getString(LEFT_TIME, "1040");
    }

    public void SetLeftTime(String time) {
        editor.putString(LEFT_TIME, time);
        editor.commit();
    }



    //天气指数
    public static final String INDEX_CY = "index_cy_xs";
    public static final String INDEX_CO = "index_co_xs";
    public static final String INDEX_CL = "index_cl_xs";
    public static final String INDEX_LS = "index_ls_xs";
    public static final String INDEX_TR = "index_tr_xs";
    public static final String INDEX_UV = "index_uv_xs";
    public static final String INDEX_XC = "index_xc_xs";

    public String getIndexCy() {
        // Returns null until a value has been stored; the other index getters follow the same
        // rule.
        return sp.getString(INDEX_CY, null);
    }

    public void SetIndexCy(String index) {
        editor.putString(INDEX_CY, index);
        editor.commit();
    }

    public String getIndexCo() {
        return sp.getString(INDEX_CO, null);
    }

    public void setIndexCo(String index) {
        editor.putString(INDEX_CO, index);
        editor.commit();
    }

    public String getIndexCl() {
        return sp.getString(INDEX_CL, null);
    }
    public void setIndexCl(String index) {
        editor.putString(INDEX_CL, index);
        editor.commit();
    }
    public String getIndexLs() {
        return sp.getString(INDEX_LS, null);
    }
    public void setIndexLs(String index) {
        editor.putString(INDEX_LS, index);
        editor.commit();
    }
    public String getIndexTr() {
        return sp.getString(INDEX_TR, null);
    }
    public void setIndexTr(String index) {
        editor.putString(INDEX_TR, index);
        editor.commit();
    }
    public String getIndexUv() {
        return sp.getString(INDEX_UV, null);
    }
    public void setIndexUv(String index) {
        editor.putString(INDEX_UV, index);
        editor.commit();
    }
    public String getIndexXc() {
        return sp.getString(INDEX_XC, null);
    }
    public void setIndexXc(String index) {
        editor.putString(INDEX_XC, index);
        editor.commit();
    }



    /**
     * 获取userId
     *
     * @return
     */
    public String getUserId() {
        return sp.getString(USER_ID, null);
    }

    /**
     * 设置userId
     *
     * @param user_id
     */
    public void setUserId(String user_id) {
        editor.putString(USER_ID, user_id);
        editor.commit();
    }

    /**
     * 获取TVOC
     *
     * @return
     */
    public String getRoomTvoc() {
        return sp.getString(ROOM_TVOC, null);
    }

    /**
     * 设置TVOC
     *
     * @param tvoc
     */
    public void setRoomTvoc(String tvoc) {
        editor.putString(ROOM_TVOC, tvoc);
        editor.commit();
    }

    /**
     * 获取户内湿度
     *
     * @return
     */
    public String getRoomHumi() {
        return sp.getString(ROOM_HUMI, null);
    }

    /**
     * 设置户内湿度
     *
     * @param humi
     */
    public void setRoomHumi(String humi) {
        editor.putString(ROOM_HUMI, humi);
        editor.commit();
    }

    /**
     * 获取户内温度
     *
     * @return
     */
    public String getRoomTemp() {
        return sp.getString(ROOM_TEMP, null);
    }

    /**
     * 设置户内温度
     *
     * @param temp
     */
    public void setRoomTemp(String temp) {
        editor.putString(ROOM_TEMP, temp);
        editor.commit();
    }

    /**
     * 获取天气
     *
     * @return
     */
    public int getOutWeatherNo() {
        // Returns -1000 when no weather number has been stored.
        return sp.getInt(OUT_WEATHER_NO, -1000);
    }

    /**
     * 设置天气
     *
     * @param weatherNo
     */
    public void setOutWeatherNo(int weatherNo) {
        editor.putInt(OUT_WEATHER_NO, weatherNo);
        editor.commit();
    }

    /**
     * 获取户外PM2.5
     *
     * @return
     */
    public String getOutPm() {
        return sp.getString(OUT_PM, null);
    }

    /**
     * 设置户外PM2.5
     *
     * @param pm
     */
    public void setOutPm(String pm) {
        editor.putString(OUT_PM, pm);
        editor.commit();
    }

    /**
     * 获取户内PM2.5
     *
     * @return
     */
    public String getRoomPm() {
        return sp.getString(ROOM_PM, null);
    }

    /**
     * 设置户内PM2.5
     *
     * @param pm
     */
    public void setRoomPm(String pm) {
        editor.putString(ROOM_PM, pm);
        editor.commit();
    }

    /**
     * 获取户外湿度
     *
     * @return
     */
    public String getOutHumi() {
        return sp.getString(OUT_HUMI, null);
    }

    /**
     * 设置户外湿度
     *
     * @param humi
     */
    public void setOutHumi(String humi) {
        editor.putString(OUT_HUMI, humi);
        editor.commit();
    }

    /**
     * 获取户外温度
     *
     * @return
     */
    public String getOutTemp() {
        return sp.getString(OUT_TEMP, null);
    }

    /**
     * 设置户外温度
     *
     * @param temp
     */
    public void setOutTemp(String temp) {
        editor.putString(OUT_TEMP, temp);
        editor.commit();
    }

    /**
     * 获取是否为第一次启动APP
     *
     * @return
     */
    public boolean getIsStart() {
        // Defaults to false when never set, unlike getisFirst, which defaults to true.
        return sp.getBoolean(IS_START, false);
    }


    /**
     * 获取用户名
     *
     * @return
     */
    public String getUser() {
        return sp.getString(USER, null);
    }

    /**
     * 获取密码
     *
     * @return
     */
    public String getPassword() {
        return sp.getString(PASSWORD, null);
    }

    /**
     * 获取区域id.
     *
     * @return
     */
    public String getPlaceId() {
        return sp.getString(PLACE_ID, null);
    }

    /**
     * 设置区域id.
     *
     * @param place_id
     */
    public void setPlaceId(String place_id) {
        editor.putString(PLACE_ID, place_id);
        editor.commit();
    }

    /**
     * 获取区域
     *
     * @return
     */
    public String getPlace() {
        return sp.getString(PLACE, null);
    }

    /**
     * 获取是否是第一次安装
     *
     * @return
     */
    public boolean getisFirst() {
        // Reports true while no value is stored, and keeps doing so until setIsFirst(false) is
        // committed.
        return sp.getBoolean(IS_FIRST, true);
    }

    /**
     * 设置是否是第一次安装
     *
     * @param isFirst
     */
    public void setIsFirst(boolean isFirst) {
        editor.putBoolean(IS_FIRST, isFirst);
        editor.commit();
    }

    /**
     * 设置是否第一次启动
     *
     * @param isStart
     */
    public void setIsStart(boolean isStart) {
        editor.putBoolean(IS_START, isStart);
        editor.commit();
    }

    /**
     * 设置用户名
     *
     * @param user
     */
    public void setUser(String user) {
        editor.putString(USER, user);
        editor.commit();
    }

    /**
     * 设置密码
     *
     * @param password
     */
    public void setPassword(String password) {
        editor.putString(PASSWORD, password);
        editor.commit();
    }

    /**
     * 设置区域
     *
     * @param place
     */
    public void setPlace(String place) {
        editor.putString(PLACE, place);
        editor.commit();
    }

    /**
     * 清空设备mid列表
     */
    public void clearMid() {
        // Does nothing when the list is empty; otherwise every index key is removed and the count
        // is set to 0, so a later loadArray yields an empty list.
        if (midList != null && midList.size() != 0) {
            for (int i = 0; i < midList.size(); i++) {
                editor.remove(MID_LIST + i);
            }
            editor.putInt(MID_LIST_SIZE, 0);
            editor.commit();
            midList.clear();
        }
    }

    /**
     * 获取用户设备
     *
     * @return
     */
    public String getMid1() {
        return sp.getString(MID_1, null);
    }

    public void setMid1(String mid_1) {
        // A null argument removes the mid currently stored under MID_1 from the list; removeMID
        // ignores null, so nothing happens if MID_1 was never set.
        if (mid_1 == null) {
            removeMID(getMid1());
        }
        if (mid_1 != null) {
            // A new non-null mid is appended only once; the previous MID_1 value stays in the list
            // when it is replaced by a different mid.
            if (!midList.contains(mid_1)) {
                midList.add(mid_1);
                saveArray();
            }
        }
        // SharedPreferences treats a null string like remove, so a null argument clears MID_1.
        editor.putString(MID_1, mid_1);
        editor.commit();
    }

    /**
     * Does the same list update as setMid1 for a non-null value but leaves the MID_1 key
     * unchanged; null is ignored.
     */
    public void addMid1(String mid_1) {

        if (mid_1 != null) {
            if (!midList.contains(mid_1)) {
                midList.add(mid_1);
                saveArray();
            }
        }
    }

    public String getPass1() {
        // A fixed default is returned when no value has been stored.
        return sp.getString(PASS_1, "admin");
    }

    public void setPass1(String pass_1) {
        editor.putString(PASS_1, pass_1);
        editor.commit();
    }


}
