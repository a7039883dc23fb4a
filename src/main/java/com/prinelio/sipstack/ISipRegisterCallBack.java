package com.prinelio.sipstack;

/**
 * Registration results. isEmergencyRegist tells which registration a result belongs to.
 */
public interface ISipRegisterCallBack
{
	/** 등록 성공시 Call Back이 호출된다.
	 */
	public void RegisterSuccess(boolean isEmergencyRegist, int ExpireTime);
	/** 등록 실패시 Call Back이 호출된다.
	 */
	public void RegisterError(boolean isEmergencyRegist, int statusCode);
	/** 진행중인 Call을 핸드오버 하기 위한 Call Back이다.
	 */
	public void HandoverCall();
	
	public void PrintLog(String strLog);
	public void PrintLog(String type, String strLog);
}
