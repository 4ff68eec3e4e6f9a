/*
 * Turns one JT/T 809 frame buffer into a T809Message, identifying the sending platform and
 * recording the decoded instruction through T809Manager. decode reads the fixed head and resolves
 * the platform from the channel. It then optionally transforms an encrypted body and dispatches on
 * message ID in getBody. Finally it passes the head, data type and frame hex to
 * saveDecodeInstruct. The decoder releases the input buffer on every path, so body slices must be
 * fully read before decode returns; errors are logged with the frame hex and produce null.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.common.domain.t809.body.BranchConnectReq;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 809消息解码: 收到的是已反转义、校验通过的整帧,头长度由协议类型决定(2013为22字节,2019另加8字节时间)
 */
public class T809DataDecoder extends T809BufferDecoder {

    private static final Logger log = LoggerFactory.getLogger(T809DataDecoder.class);

    private final T809Manager manager;

    private final int linkType;

    private final Integer protocolType;

    public T809DataDecoder(T809Manager manager, int linkType, Integer protocolType) {
        this.manager = manager;
        this.linkType = linkType;
        this.protocolType = protocolType;
    }

    @Override
    protected Object decode(ByteBuf in, Channel channel) {
        try {
            T809MsgHead head = new T809MsgHead();
            // Skips the 1-byte start flag. The head then takes 22 bytes: length 4, serial 4, ID 2,
            // center 4, version 3, encrypt flag 1 and key 4.
            in.skipBytes(1);
            head.setMsgLength(in.readInt());
            head.setMsgSN(in.readInt());
            head.setMsgID(CoderUtil.getShort(in));
            head.setMsgGNSSCenterId(in.readInt());
            head.setVersionFlag(ByteBufUtil.getBytes(in.readSlice(3)));
            head.setEncryptFlag(CoderUtil.getByte(in));
            head.setEncryptKey(in.readUnsignedInt());
            // The 8-byte time is read according to the link's configured protocolType, before the
            // platform's own type is known.
            if (T809ConstantUtil.get2019ProtocolType(protocolType)) {
                head.setTime(CoderUtil.getLong(in));
            }
            // Looks up the platform by the full remote address string first; on a miss, falls back
            // to the host name plus the head's center ID.
            String platId = manager.getPlateIdByChannel(channel.remoteAddress().toString());
            if (StringUtils.isBlank(platId)) {
                platId = manager.getPlatformIdByHostAndCenterId(MsgUtil.getDomainNameByChannel(channel),
                        head.getMsgGNSSCenterId());
            }
            T809PlatformParam platform = manager.getT809PlatformParamByPlateId(platId);
            head.setPlatId(platId);
            // The platform's stored protocol type wins; the link's type is used only when the
            // platform is unknown.
            head.setProtocolType(Objects.isNull(platform) ? protocolType : platform.getProtocolType());

            // The slice leaves out the trailing 3 bytes, which are the 2-byte CRC and the 1-byte
            // end flag. For example, a 30-byte 2013 frame for 0x9001 has 7 bytes left after the
            // head, giving a 4-byte body.
            ByteBuf body = in.readSlice(in.readableBytes() - 3);
            // Only when the platform is known and the encrypt flag is 1 is the body copied and
            // replaced by the inherited encrypt result using the head's key. Otherwise the slice
            // is decoded as it is.
            if (Objects.nonNull(platform) && Objects.equals(head.getEncryptFlag(), 1)) {
                byte[] bytes = ByteBufUtil.getBytes(body);
                body = Unpooled.wrappedBuffer(encrypt(head.getEncryptKey(), bytes, bytes.length, platform));
            }
            T809Message message = new T809Message();
            message.setMsgHead(head);
            // An unknown platform yields a null body, but the head is still returned.
            message.setMsgBody(Objects.isNull(platform) ? null : getBody(head.getMsgID(), body, platform));
            // getHexBuf dumps from index 0, so the whole frame is recorded even though it has
            // already been read.
            manager.saveDecodeInstruct(head, getDataType(message.getMsgBody()), platform, ConverUtil.getHexBuf(in));
            return message;
        } catch (Exception ex) {
            log.error("链路{}解码809消息异常:{};消息:{}", linkType, ex.getMessage(), ConverUtil.getHexBuf(in), ex);
            return null;
        } finally {
            // Released on success and failure alike, so nothing after decode may touch in or its
            // slices.
            in.release();
        }
    }

    /**
     * Each case reads the body fields in wire order; an unlisted message ID yields null, which
     * getDataType maps to 0.
     */
    private T809MsgBody getBody(int msgId, ByteBuf in, T809PlatformParam platform) {
        switch (msgId) {
            case 0x1002 -> { // 主链路登录应答
                LoginAck ack = new LoginAck();
                ack.setResult(CoderUtil.getByte(in));
                ack.setVerifyCode(CoderUtil.getInt(in));
                return ack;
            }
            case 0x9001 -> { // 从链路连接请求
                BranchConnectReq req = new BranchConnectReq();
                req.setVerifyCode(CoderUtil.getInt(in));
                return req;
            }
            case 0x9003 -> { // 从链路注销请求
                BranchLogout logout = new BranchLogout();
                logout.setVerifyCode(CoderUtil.getInt(in));
                return logout;
            }
            case 0x1007, 0x1008, 0x9007, 0x9008 -> { // 链路断开通知
                BranchClose close = new BranchClose();
                close.setReasonCode(CoderUtil.getByte(in));
                return close;
            }
            case 0x9101 -> { // 接收定位信息数量通知
                TotalSendBreak total = new TotalSendBreak();
                total.setTotal(CoderUtil.getInt(in));
                total.setStartTime(CoderUtil.getLong(in));
                total.setEndTime(CoderUtil.getLong(in));
                return total;
            }
            case 0x9102 -> { // 主链路动态信息丢失查询请求: 子业务类型、长度后为起止时间
                // The 6 skipped bytes are the 2-byte sub-type plus the 4-byte length.
                in.skipBytes(6);
                DownManageMsgReq req = new DownManageMsgReq();
                req.setStartTime(CoderUtil.getLong(in));
                req.setEndTime(CoderUtil.getLong(in));
                return req;
            }
            case 0x9300 -> {
                return new DeExchange(in, platform).getMsgBody();
            }
            // All these IDs share the DeBranchVehicleInfo path.
            case 0x9200, 0x9400, 0x9500, 0x9600, 0x9800, 0x9900, 0x9A00, 0x9B00, 0x9C00 -> {
                return new DeBranchVehicleInfo(in, platform).getMsgBody();
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Only vehicle bodies and exchange bodies carry a data type; null and every other body give 0.
     */
    private int getDataType(Object body) {
        if (body instanceof BranchVehicleInfo) {
            return ((BranchVehicleInfo) body).getDataType();
        }
        if (body instanceof ExchangeInfo) {
            return ((ExchangeInfo) body).getDataType();
        }
        return 0;
    }
}
