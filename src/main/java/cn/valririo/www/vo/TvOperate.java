/*
 * Carries one board change from a POS to the screen. Gson fills it from the received JSON, and
 * TvServiceReceiveData then sets clientIp from the socket's address and hands it to the board's
 * handler. A field absent from the JSON stays at its default: operateType is 0, and callTvMarkVo
 * and both lists are null. Readers must check those, for example with ListUtil.listIsNotNull.
 */
package cn.valririo.www.vo;

import java.util.ArrayList;

/**
 * One change of the board sent by a POS: the operate type, the called number and the numbers
 * waiting to be picked up and being prepared.
 */
public class TvOperate {
    private int operateType;
    private String operateTypeDesc;
    private String numberName;
    /**
     * Set on receipt from the sending socket's address, so a value sent in the JSON is
     * overwritten.
     */
    private String clientIp;
    private String callMsg;
    private TvMarkVo callTvMarkVo;
    /**
     * Entries compare by numberName only, so contains and remove on these lists match by number,
     * not by times.
     */
    private ArrayList<TvMarkVo> waitTvMarkVoList;
    private ArrayList<TvMarkVo> prepareTvMarkVoList;

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public String getOperateTypeDesc() {
        return operateTypeDesc;
    }

    public void setOperateTypeDesc(String operateTypeDesc) {
        this.operateTypeDesc = operateTypeDesc;
    }

    public String getNumberName() {
        return numberName;
    }

    public void setNumberName(String numberName) {
        this.numberName = numberName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getCallMsg() {
        return callMsg;
    }

    public void setCallMsg(String callMsg) {
        this.callMsg = callMsg;
    }

    public TvMarkVo getCallTvMarkVo() {
        return callTvMarkVo;
    }

    public void setCallTvMarkVo(TvMarkVo callTvMarkVo) {
        this.callTvMarkVo = callTvMarkVo;
    }

    public ArrayList<TvMarkVo> getWaitTvMarkVoList() {
        return waitTvMarkVoList;
    }

    public void setWaitTvMarkVoList(ArrayList<TvMarkVo> waitTvMarkVoList) {
        this.waitTvMarkVoList = waitTvMarkVoList;
    }

    public ArrayList<TvMarkVo> getPrepareTvMarkVoList() {
        return prepareTvMarkVoList;
    }

    public void setPrepareTvMarkVoList(ArrayList<TvMarkVo> prepareTvMarkVoList) {
        this.prepareTvMarkVoList = prepareTvMarkVoList;
    }
}
