/*
 * Decodes an exchange message body from a Netty ByteBuf. The constructor reads a 2-byte data type
 * and a 4-byte data length, then picks a sub-body layout by data type and reads it field by field
 * through CoderUtil. Each recognised sub-body bean is turned into a JSONObject and stored as the
 * ExchangeInfo data, and getMsgBody returns that ExchangeInfo. Fields are read strictly in wire
 * order from the reader index, so the buffer must be positioned at the start of the exchange body.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.EnterpriseHandleReq;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyReq;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatFormReqMsg;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 按数据类型解码交换消息体
 **/
public class DeExchange implements T809DeCodeBody {

    /**
     * Its protocol type decides the width of the object id field for data types 0x9301 and 0x9302.
     */
    private T809PlatformParam platformParam;

    /**
     * Filled once by the constructor and returned as the decoded body.
     */
    private ExchangeInfo info = new ExchangeInfo();

    public DeExchange( ByteBuf in, T809PlatformParam platformParam) {
        this.platformParam = platformParam;
        // getData switches on this value and reads platformParam, so both must be set before the
        // data is read below.
        info.setDataType( CoderUtil.getShort( in));
        info.setDataLength( CoderUtil.getInt( in));
        info.setData( getData( in));
    }

    private JSONObject getData( ByteBuf in) {
        switch (info.getDataType()){
            case 0x9301:
            case 0x9302:
                PlatFormReqMsg msg = new PlatFormReqMsg();
                msg.setObjectType( CoderUtil.getByte( in));
                // Protocol types 2001 and 2302 carry a 20-byte GBK object id and every other type
                // carries 12 bytes, so a mismatched protocol type shifts every later field.
                if (platformParam.getProtocolType() == 2001 || platformParam.getProtocolType() == 2302) {
                    msg.setObjectId( CoderUtil.getGBKString( in,20));
                } else {
                    msg.setObjectId( CoderUtil.getGBKString( in,12));
                }
                //信息类型
                msg.setInfoId(CoderUtil.getInt( in));
                //信息内容长度
                msg.setInfoLength( CoderUtil.getInt( in));
                // The content length read just above bounds this read, and getInfoContent rejects
                // it before any content byte is consumed.
                msg.setInfoContent( getInfoContent( in,msg.getInfoLength()));
                // Serialising the bean and parsing it back gives a JSONObject keyed by the bean's
                // property names.
                return JSON.parseObject(JSONObject.toJSONString(msg));

            case 0x9303:
                PlatformMsgRetran retran = new PlatformMsgRetran();
                retran.setRetranDataType( CoderUtil.getShort( in));
                retran.setSerialTotal( CoderUtil.getByte( in));
                retran.setStartSerial( CoderUtil.getInt( in));
                retran.setEndSerial( CoderUtil.getInt( in));
                // The fixed layout is 2 + 1 + 4 + 4 + 8 = 19 bytes, with no trailing content.
                retran.setTime( CoderUtil.getLong( in));
                return JSON.parseObject(JSONObject.toJSONString(retran));

            case 0x9305:
                EnterpriseOnDutyReq enterpriseOnDutyReq = new EnterpriseOnDutyReq();
                // Both names are fixed 55-byte GBK fields, so the info id always starts 110 bytes
                // into this sub-body.
                enterpriseOnDutyReq.setEnterprise( CoderUtil.getGBKString( in,55));
                enterpriseOnDutyReq.setGangman( CoderUtil.getGBKString( in,55));
                //信息类型
                enterpriseOnDutyReq.setInfoId( CoderUtil.getInt( in));
                //信息内容长度
                enterpriseOnDutyReq.setInfoLength( CoderUtil.getInt( in));
                enterpriseOnDutyReq.setInfoContent( getInfoContent( in,enterpriseOnDutyReq.getInfoLength()));
                return JSON.parseObject(JSONObject.toJSONString(enterpriseOnDutyReq));

            case 0x9306:
                EnterpriseHandleReq enterpriseHandleReq = new EnterpriseHandleReq();
                enterpriseHandleReq.setEnterprise( CoderUtil.getGBKString( in,55));
                enterpriseHandleReq.setGangman( CoderUtil.getGBKString( in,55));
                //电话号码
                enterpriseHandleReq.setTel( CoderUtil.getGBKString( in,20));
                //电子邮箱
                enterpriseHandleReq.setEmail( CoderUtil.getGBKString( in,36));
                //截止时间
                enterpriseHandleReq.setDeadTime( CoderUtil.getLong( in));

                // The level is a single byte read after the 8-byte deadline and before the info
                // id.
                enterpriseHandleReq.setLevel( CoderUtil.getByte( in));
                //信息类型
                enterpriseHandleReq.setInfoId( CoderUtil.getInt( in));
                //信息内容长度
                enterpriseHandleReq.setInfoLength( CoderUtil.getInt( in));
                enterpriseHandleReq.setInfoContent( getInfoContent( in,enterpriseHandleReq.getInfoLength()));
                return JSON.parseObject(JSONObject.toJSONString(enterpriseHandleReq));

        }
        // For any other data type nothing past the 6-byte header is read and the stored data is
        // null.
        return null;
    }

    private static String getInfoContent( ByteBuf in, int length) {
        // For example, a declared length of 10 with 8 readable bytes throws
        // IndexOutOfBoundsException, and so does any negative length.
        if (length < 0 || length > in.readableBytes()) {
            throw new IndexOutOfBoundsException( "信息内容长度超出范围: " + length);
        }
        return CoderUtil.getGBKString( in, length);
    }

    @Override
    public T809MsgBody getMsgBody() {
        // Returns the same ExchangeInfo instance filled in the constructor.
        return info;
    }
}
