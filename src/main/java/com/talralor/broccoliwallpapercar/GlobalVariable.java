package com.talralor.broccoliwallpapercar;

import android.app.Application;

/**
 * Holds an app-wide count of paging taps. It survives activity recreation and restarts from 0 with
 * the process.
 */
public class GlobalVariable extends Application {
    // 멤버 변수 선언
    // 멤버 변수들은 이 클래스만 건드려야 함
    private int nFullAdCnt;

    @Override
    public void onCreate()
    {
        // 멤버 변수 초기화
        nFullAdCnt = 0;
        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    // 멤버 변수에 값을 더함
    public void setAddFullAdCnt(int addFullAdCnt)
    {
        // Adds to the count rather than replacing it.
        nFullAdCnt = nFullAdCnt + addFullAdCnt;
    }
    public void setAddFullAdZero()
    {
        nFullAdCnt = 0;
    }


    // 멤버 변수 nFullAdCnt의 값을 얻음
    public int getAddFullAdCnt()
    {
        return nFullAdCnt;
    }
}
