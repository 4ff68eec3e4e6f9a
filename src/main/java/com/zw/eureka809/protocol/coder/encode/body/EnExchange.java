/*
 * Encodes an exchange message body back to bytes, mirroring the decoder. The constructor converts
 * the message body into an ExchangeInfo through a fastjson round trip, and toBody writes the
 * 2-byte data type followed by a 4-byte length and the sub-body built by setData. setData chooses
 * a layout by data type, converts the stored JSONObject into the matching bean, and writes its
 * fields in wire order. The message head and manager go to the base T809EnCodeMsg.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.CheckAck;
import com.zw.common.domain.t809.body.module.EnterpriseHandleAck;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyAck;
import com.zw.common.domain.t809.body.module.ExchangeDetail;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 按数据类型编码交换消息体
 **/
public class EnExchange extends T809EnCodeMsg {

    /**
     * Its protocol type decides the object id width for data type 0x1301.
     */
    private T809PlatformParam platformParam;

    private ExchangeInfo info;

    public EnExchange( T809Message message, T809Manager manager, T809PlatformParam platformParam) {
        super( message.getMsgHead(), manager);
        this.platformParam = platformParam;
        // The JSON round trip lets any body object whose property names match be read as
        // ExchangeInfo.
        info = JSON.parseObject(JSON.toJSONString(message.getMsgBody() ), ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort( info.getDataType());
        // setData builds the sub-body first so that its byte count can be written before it.
        ByteBuf infoBody = setData();
        if (infoBody != null) {
            // The length counts only the sub-body bytes; for example, type 0x1302 writes 4,
            // because its sub-body is just the info id.
            body.writeInt( infoBody.readableBytes());
            body.writeBytes( infoBody);
            // infoBody was allocated in setData and is fully copied into body, so it is released
            // here.
            infoBody.release();
        }
        // For an unknown data type the body holds only the 2-byte type, with no length field.
        return body;
    }

    private ByteBuf setData(){
        ByteBuf body=null;
        byte[] infoContents=null;
        switch (info.getDataType()){
            case 0x1301:
                body = Unpooled.buffer();
                CheckAck checkAck = JSON.parseObject(info.getData().toJSONString(), CheckAck.class);
                body.writeByte(checkAck.getObjectType());
                // Uses the same 20-byte versus 12-byte object id rule as the decoder, padded or
                // cut to that width by GBKStringToBytesByLen.
                if (platformParam.getProtocolType() == 2001 || platformParam.getProtocolType() == 2302) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(),20));
                } else {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(),12));
                }
                body.writeInt(checkAck.getInfoId());
                //信息内容
                infoContents = CoderUtil.GBKStringToBytes(checkAck.getInfoContent());
                // Content is variable length, so its GBK byte count, not its character count, is
                // written before it.
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                return body;
            case 0x1302:
                body = Unpooled.buffer();
                // Only the info id is taken from the detail bean; its other properties are not
                // written.
                ExchangeDetail msg = JSON.parseObject(info.getData().toJSONString(), ExchangeDetail.class);
                // 信息Id
                body.writeInt( msg.getInfoId());
                return body;

            case 0x1303:
                body = Unpooled.buffer();
                // Writes the same fixed 19-byte layout that the decoder reads for type 0x9303.
                PlatformMsgRetran platformMsgRetran = JSON.parseObject(info.getData().toJSONString(), PlatformMsgRetran.class);
                //业务数据类型
                body.writeShort(platformMsgRetran.getRetranDataType());
                //需补传的数量
                body.writeByte(platformMsgRetran.getSerialTotal());
                //起始序列号
                body.writeInt(platformMsgRetran.getStartSerial());
                //结束序列号
                body.writeInt(platformMsgRetran.getEndSerial());
                //时间
                body.writeLong(platformMsgRetran.getTime());
                return body;

            case 0x1305:
                body = Unpooled.buffer();
                EnterpriseOnDutyAck enterpriseOnDutyAck=JSON.parseObject(info.getData().toJSONString(),EnterpriseOnDutyAck.class);
                //值班联系人
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseOnDutyAck.getDutyman(),55));
                //信息Id
                body.writeInt(enterpriseOnDutyAck.getInfoId());
                //信息内容
                infoContents = CoderUtil.GBKStringToBytes(enterpriseOnDutyAck.getInfoContent());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                return body;

            case 0x1306:
                body = Unpooled.buffer();
                EnterpriseHandleAck enterpriseHandleAck=JSON.parseObject(info.getData().toJSONString(),EnterpriseHandleAck.class);
                //值班联系人
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseHandleAck.getDutyman(),55));
                //信息Id
                body.writeInt(enterpriseHandleAck.getInfoId());
                //处理结果
                body.writeByte(enterpriseHandleAck.getResult());
                return body;

        }
        // A null return makes toBody skip both the length field and the sub-body.
        return null;
    }

    private void setHead( ByteBuf body,ExchangeDetail msg) {
    }

}
