package com.prinelio.sipstack;

/**
 *
 * SipStack Interface Log  
 * 
 * SipStack은 SipStack 내의 Log를 출력하기 위해 ISipLog를 구현한 객채를 이용해 로그를 출력해 준다.
 *
 */
public interface ISipLog {
    /**
     * SipStack Send 로그를 출력하기 위한 메소드
     */
	void SendLog(String strLog);
	
	/**
	 * SipStack Recv로그를 출력하기 위한 메소드
	 */
	void RecvLog(String strLog);
	/**
	 * SipStack Debug 로그를 출력하기 위한 메소드
	 */
	void DebugLog(String strLog);

    /**
     * 로그파일에 로그를 출력하기 위한 메소드 
     * 
     * @param strLogFilename 로그를 저장할 화일명
     * @param strLog 로그 내용
     */
	public void SaveLog(String strLogFilename, String strLog);
}
