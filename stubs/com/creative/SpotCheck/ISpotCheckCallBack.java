// Stand-in for the measuring device SDK's listener: SpotCheck calls these from its reader thread,
// one call per event line (line formats in SpotCheck).
package com.creative.SpotCheck;

import com.creative.base.BaseDate;

import java.util.List;

public interface ISpotCheckCallBack {
	void OnGetSpO2Param(boolean bProbe, int nSpO2, int nPR);
	void OnGetSpO2Wave(List<BaseDate.Wave> waves);
	/** nStatus 1 开始测量, 2 停止 */
	void OnGetNIBPAction(int nStatus);
	void OnGetNIBPRealTime(boolean bHeartBeat, int nPressure);
	void OnGetNIBPResult(boolean bHR, int nPulse, int nSYS, int nDIA, int nGrade, int nBPErr);
	/** nResultStatus 0 正常, 1 偏低, 2 偏高 */
	void OnGetTmp(int nResultStatus, float nTmp);
	void OnGetGlu(int nResultStatus, float nGlu);
	/** nStatus 0 开始, 1 停止, 2 完成(nResult 结果序号, nPR 心率) */
	void OnGetECGAction(int nStatus, int nResult, int nPR);
	void OnGetECGWave(List<BaseDate.Wave> waves);
	void OnGetLeadoff(boolean bLeadoff);
	void OnGetPowerLevel(int nLevel, int nCell);
	/** 连接断开(流结束或读出错), 主动 Stop 时不调用 */
	void OnConnectLose();
}
