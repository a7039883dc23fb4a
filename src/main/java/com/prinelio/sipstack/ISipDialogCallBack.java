package com.prinelio.sipstack;

/**
 * Callback interface that the implementer supplies to receive call-dialog events, most of them
 * keyed by a dialog index. They cover incoming, ringing, established, held, transferred,
 * re-invited, cancelled and stopped calls. A few methods return values so the caller can query the
 * implementer's state: conference mode, command state, phone state, registration sequence and
 * page-state handling. The implementer owns what each index refers to; this interface fixes only
 * the signatures.
 */
public interface ISipDialogCallBack
{
    public  void          ReinviteCall(int iDialogIndex, String strReinviteVideoSetup, String strVideoSetup, int iVideoPort);
    public  void          MediaNone(int iDialogIndex);
    public  void          MediaActive(int iDialogIndex);
    public  void          RestorGisp();
    public void           MediaLocalHold(int iDialogIndex);
    public void           MediaRemoteHold(int iDialogIndex);
    public  void          TransferCall(int iDialogIndex, int iTransPhoneState);
    public  void          RecordCheck(int iDialogIndex);
    public  void          Ring(int iDialogIndex, int ringcode);
    public  void          Pending(int iDialogIndex);
    public  void          RecvTransferCall(int iDialogIndex, String strTransferPhoneNum);
    /**
     * Uses the index of the newly created dialog, which later calls for the same call are expected
     * to reuse.
     */
    public  void          RecvCall(int iNewDialogIndex, String strAudioSetup, String strAcceptedCodec, int iTelephoneEvent);
    public  boolean       GetConferenceMode();
    public  void          GetHold(int iDialogIndex, int iHoldType);
    public  void          EstablishedCall(int iDialogIndex, String strAudioSetup, String strAcceptedCodec, int iTelephoneEvent, boolean SecureCall);
    public  void          NotAcceptableHere(int iDialogIndex);
    public  void          StopCancelCall(int iDialogIndex);
    public  void          CanceledCall(int iDialogIndex, String strAudioSetup);
    public  void          setLocalSeq(int iSeq);
    public  boolean       GetCommandState();
    public  int           getPhoneState();
    public  int           getRegiSeq();
    public  void          restartPhoneanApp();

    public  boolean       PageStateNotify(boolean bPageserviceState);

    public  void          StopCall(int iDialogIndex, int iStopCode);
}
