/*
 * Turns outbound 809 messages into framed bytes on a Netty channel. Byte arrays pass straight
 * through. Each T809Message has its platform resolved, its body built by toBody, and its head
 * filled in with centre id, serial, cipher flag and key, version and length. It is then written as
 * header, body and CRC, escaped between 0x5B and 0x5D. 2019 frames add an 8-byte time and take
 * their serial from SystemCache per platform and data type, which also stores the escaped frame,
 * while 2013 serials are counted in the encoder instance. Each encoded message is then recorded
 * through T809Manager.saveEncodeInstruct as uppercase hex.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.CrcUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.zhongwei.EnUpWarnMsg19ZhongWei;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 809消息编码: 0x5B 消息头 消息体 CRC 0x5D,头尾标识之间转义;byte[]为已编码的报文,原样发送
 */
public class T809DataEncoder extends MessageToByteEncoder<Object> {

    /**
     * Three-byte version flag written into 2013 headers; VERSION_2019 below marks 2019 headers.
     */
    private static final byte[] VERSION_2013 = {1, 0, 0};

    private static final byte[] VERSION_2019 = {2, 0, 0};

    /**
     * Resolves platform ids and parameters, and receives the record of each encoded frame.
     */
    private final T809Manager manager;

    /**
     * In the shown code this only labels the error thrown when no platform matches.
     */
    private final int linkType;

    private final SystemCache systemCache;

    /**
     * 2013协议消息流水号,每条链路单独计数
     */
    private int msgSn;

    public T809DataEncoder(T809Manager manager, int linkType, SystemCache systemCache) {
        this.manager = manager;
        this.linkType = linkType;
        this.systemCache = systemCache;
    }

    /**
     * Changes the message head as it goes, so the caller's T809Message comes out with its platform
     * id, centre id, serial, time, cipher fields and length set.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        // Pre-encoded byte arrays skip serial assignment, encryption and the audit record.
        if (msg instanceof byte[]) {
            out.writeBytes((byte[]) msg);
            return;
        }
        T809Message message = (T809Message) msg;
        T809MsgHead head = message.getMsgHead();
        String platId = head.getPlatId();
        // The platform id is tried in three steps, each only if the one before gave a blank: the
        // head, then the channel's remote address, then the channel's domain name together with
        // the head's centre id.
        if (StringUtils.isBlank(platId)) {
            platId = manager.getPlateIdByChannel(ctx.channel().remoteAddress().toString());
        }
        if (StringUtils.isBlank(platId)) {
            platId = manager.getPlatformIdByHostAndCenterId(MsgUtil.getDomainNameByChannel(ctx.channel()),
                    head.getMsgGNSSCenterId());
        }
        T809PlatformParam platform = manager.getT809PlatformParamByPlateId(platId);
        // Without platform parameters neither the protocol version nor the cipher is known, so the
        // message is refused and nothing is written to out.
        if (Objects.isNull(platform)) {
            throw new IllegalStateException("链路" + linkType + "未找到消息" + head.getMsgIdHex() + "对应的平台:"
                    + ctx.channel().remoteAddress());
        }
        head.setPlatId(platId);
        // A centre id already on the head is kept; only a null one is replaced by the platform's.
        if (Objects.isNull(head.getMsgGNSSCenterId())) {
            head.setMsgGNSSCenterId(platform.getCenterId());
        }
        boolean is2019 = T809ConstantUtil.get2019ProtocolType(platform.getProtocolType());
        JSONObject json = (JSONObject) JSON.toJSON(message.getMsgBody());
        ByteBuf bodyBuf = toBody(message, json, platform, is2019);
        byte[] body = ByteBufUtil.getBytes(bodyBuf);
        bodyBuf.release();

        // Serials are kept per data type. For example, a 0x1200 position with dataType 0x1202
        // counts under 0x1202, not 0x1200.
        int dataType = getDataType(head.getMsgID(), json);
        if (is2019) {
            // The time must be settled before the serial lookup, which is passed this time.
            head.setTime(Objects.isNull(head.getTime()) ? SystemTimeClock.nowSecondTimestamp() : head.getTime());
            head.setMsgSN(systemCache.getDataTypeMaxMsgSn(platId, dataType, head.getTime()));
        } else {
            // Starts at 0 for each encoder instance. After Integer.MAX_VALUE the next value is
            // Integer.MIN_VALUE, still written as four bytes.
            head.setMsgSN(msgSn++);
        }
        boolean encrypt = Objects.equals(platform.getEncryptFlag(), 1);
        head.setEncryptFlag(encrypt ? 1 : 0);
        head.setEncryptKey(encrypt ? platform.getEncryptKey() : 0L);
        // The body is ciphered in place and before the CRC, so the CRC covers the ciphered bytes
        // and the length stays the same.
        if (encrypt) {
            T809BufferDecoder.encrypt(head.getEncryptKey(), body, body.length, platform);
        }
        head.setVersionFlag(is2019 ? VERSION_2019 : VERSION_2013);
        // Unescaped frame length: start mark 1, header 22 (length 4, serial 4, id 2, centre 4,
        // version 3, flag 1, key 4) or 30 with the 8-byte time, body, CRC 2 and end mark 1. A
        // 20-byte 0x9101 body under 2013 gives 1 + 22 + 20 + 3 = 46.
        head.setMsgLength(1 + (is2019 ? 30 : 22) + body.length + 3);

        ByteBuf frame = Unpooled.buffer(head.getMsgLength());
        frame.writeInt(head.getMsgLength());
        frame.writeInt(head.getMsgSN());
        frame.writeShort(head.getMsgID());
        frame.writeInt(head.getMsgGNSSCenterId());
        frame.writeBytes(head.getVersionFlag());
        frame.writeByte(head.getEncryptFlag());
        // Only the low 32 bits of the key go on the wire.
        frame.writeInt(head.getEncryptKey().intValue());
        if (is2019) {
            frame.writeLong(head.getTime());
        }
        frame.writeBytes(body);
        // The CRC covers header and body but not the start mark. getBytes leaves the reader index
        // alone, so the loop below still reads the whole frame, CRC included.
        frame.writeShort(CrcUtil.crc16(ByteBufUtil.getBytes(frame)));

        // out may already hold earlier bytes, so this frame's start is kept to copy just this
        // frame for storage and the record.
        int start = out.writerIndex();
        out.writeByte(0x5B);
        // Escapes header, body and CRC so that no 0x5B or 0x5D appears inside. For example, bytes
        // 5B 07 go out as 5A 01 07.
        while (frame.isReadable()) {
            byte b = frame.readByte();
            switch (b) {
                case 0x5B -> out.writeByte(0x5A).writeByte(0x01);
                case 0x5A -> out.writeByte(0x5A).writeByte(0x02);
                case 0x5D -> out.writeByte(0x5E).writeByte(0x01);
                case 0x5E -> out.writeByte(0x5E).writeByte(0x02);
                default -> out.writeByte(b);
            }
        }
        out.writeByte(0x5D);
        frame.release();
        byte[] frameBytes = ByteBufUtil.getBytes(out, start, out.writerIndex() - start);
        if (is2019) {
            // Keeps the escaped frame under platform, data type and serial so it can be sent again
            // by serial.
            systemCache.setPlateDataTypeMsgSn(platId, dataType, head.getMsgSN(), frameBytes);
        }
        manager.saveEncodeInstruct(head, dataType, platform, ByteBufUtil.hexDump(frameBytes).toUpperCase());
    }

    /**
     * 消息体(未加密);车辆类及未单独列出的消息按车辆信息编码
     */
    private ByteBuf toBody(T809Message message, JSONObject json, T809PlatformParam platform, boolean is2019) {
        int msgId = message.getMsgHead().getMsgID();
        if (msgId == 0x1300) {
            return new EnExchange(message, manager, platform).toBody();
        }
        // On 2013 links 0x1400 has no case of its own. Unless the body is null, it ends in the
        // vehicle-info default below.
        if (msgId == 0x1400 && is2019) {
            return Objects.equals(platform.getProtocolType(), T809ConstantUtil.ZHONG_WEI_PROTOCOL_TYPE)
                    ? new EnUpWarnMsg19ZhongWei(message, manager, platform).toBody()
                    : new EnUpWarnMsg19(message, manager, platform).toBody();
        }
        ByteBuf body = Unpooled.buffer();
        // A message without a body gets a zero-length body, whatever its id.
        if (Objects.isNull(json)) {
            return body;
        }
        switch (msgId) {
            case 0x1001 -> { // 主链路登录请求
                // Parsed as a long and cut to 32 bits, so ids above Integer.MAX_VALUE still fill
                // the unsigned 4-byte field. For example, 4294967295 becomes FF FF FF FF.
                body.writeInt((int) Long.parseLong(json.getString("userID")));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(json.getString("password"), 8));
                if (is2019) {
                    // Only the 2019 login carries the centre id, placed between password and
                    // down-link IP.
                    body.writeInt(json.getIntValue("msgGnsscenterid"));
                }
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(json.getString("downLinkIp"), 32));
                body.writeShort(json.getIntValue("downLinkPort"));
            }
            case 0x1003 -> { // 主链路注销请求
                body.writeInt((int) Long.parseLong(json.getString("userID")));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(json.getString("password"), 8));
            }
            case 0x1007, 0x1008 -> body.writeByte(json.getIntValue("reasonCode"));
            case 0x9002 -> body.writeByte(json.getIntValue("result"));
            case 0x1101, 0x9101 -> { // 定位信息数量统计
                body.writeInt(json.getIntValue("total"));
                body.writeLong(json.getLongValue("startTime"));
                body.writeLong(json.getLongValue("endTime"));
            }
            case 0x1102 -> { // 主链路动态信息丢失应答
                body.writeShort(json.getIntValue("dataType"));
                body.writeInt(json.getIntValue("dataLength"));
                body.writeLong(json.getLongValue("startTime"));
                body.writeLong(json.getLongValue("endTime"));
                body.writeInt(json.getIntValue("loseDymamicSum"));
                body.writeInt(json.getIntValue("disconnectNum"));
                body.writeInt(json.getIntValue("disconnectTime"));
            }
            case 0x1103 -> { // 消息序列号通知
                body.writeShort(json.getIntValue("dateType"));
                body.writeInt(json.getIntValue("dataLength"));
                body.writeByte(json.getIntValue("seriesTotal"));
                JSONArray informs = json.getJSONArray("informsList");
                // Each entry adds 14 bytes (2 data type, 4 serial, 8 time). A missing list writes
                // no entries, leaving only the count.
                for (int i = 0; informs != null && i < informs.size(); i++) {
                    body.writeShort(informs.getJSONObject(i).getIntValue("dataType"));
                    body.writeInt(informs.getJSONObject(i).getIntValue("msgSn"));
                    body.writeLong(informs.getJSONObject(i).getLongValue("time"));
                }
            }
            case 0x1700 -> { // 平台间时效口令
                body.writeShort(json.containsKey("dataType") ? json.getIntValue("dataType") : 0x1701);
                // The data length counts the three fixed-width fields after it: 11 + 64 + 64 =
                // 139.
                body.writeInt(11 + 64 + 64);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(platform.getPlatformId(), 11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(json.getString("authorizeCode1"), 64));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(json.getString("authorizeCode2"), 64));
            }
            default -> {
                // The unused buffer is released before the vehicle-info encoder builds its own.
                body.release();
                return new EnMainVehicleInfo(message, manager, platform).toBody();
            }
        }
        return body;
    }

    /**
     * 子业务类型,无子业务类型的消息取消息ID
     */
    private int getDataType(int msgId, JSONObject json) {
        if (Objects.isNull(json)) {
            return msgId;
        }
        // dataType wins over dateType. If the dataType key exists but holds null, dateType is not
        // consulted and the message id is used, as for a login 0x1001 with neither key.
        Integer dataType = json.containsKey("dataType") ? json.getInteger("dataType") : json.getInteger("dateType");
        return Objects.isNull(dataType) ? msgId : dataType;
    }
}
