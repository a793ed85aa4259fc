package com.zennora.data.open;

import com.zennora.openapi.common.WKCommon;

import java.util.Map;

public class RequestEncoder {

    private static byte[] encryptPacket(byte[] header, byte[] payload, String[] pids, byte[]... bodies) {
        return wrapPacket(header, AesUtils.encryptAes(compress(buildPacket(payload, pids, bodies)), WKCommon.getInstance().getAesKey(), WKCommon.getInstance().getAesIv()));
    }

    private static byte[] buildPacket(byte[] payload, String[] pids, byte[][] bodies) {
        int offset = 0;
        int end = 0;
        offset = offset + 1;

        end = end + (4 + payload.length + 1); // count/l(payload)/payload
        for (byte[] body : bodies) {
            end = end + (4 + 4 + body.length); // pid/l/body
        }
        byte[] packet = new byte[end];

        // 1: package count; 2: payload
        packet[offset - 1] = (byte) (bodies.length + 1);
        byte[] lengthBytes = intToBytes(payload.length);
        System.arraycopy(lengthBytes, 0, packet, offset, lengthBytes.length);
        offset = offset + lengthBytes.length;
        System.arraycopy(payload, 0, packet, offset, payload.length);
        offset = offset + payload.length;

        for (int i = 0; i < pids.length; i++) {
            int pid = Integer.parseInt(pids[i]);
            byte[] pidByte = intToBytes(pid);
            System.arraycopy(pidByte, 0, packet, offset, pidByte.length);
            offset = offset + pidByte.length;

            byte[] bodyLength = intToBytes(bodies[i].length);
            System.arraycopy(bodyLength, 0, packet, offset, bodyLength.length);
            offset = offset + bodyLength.length;

            System.arraycopy(bodies[i], 0, packet, offset, bodies[i].length);
            offset = offset + bodies[i].length;
        }

        return packet;
    }

    private static byte[] compress(byte[] data) {
        try {
            data = GzipUtils.compress(data);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return data;
    }

    private static byte[] wrapPacket(byte[] header, byte[] encrypted) {
        int offset = 0;
        byte[] packet = new byte[(4 + header.length + 1) + encrypted.length];
        packet[offset] = (byte) 0;
        offset = offset + 1;
        byte[] lengthBytes = RequestEncoder.intToBytes(header.length);
        System.arraycopy(lengthBytes, 0, packet, offset, lengthBytes.length);
        offset = offset + lengthBytes.length;
        System.arraycopy(header, 0, packet, offset, header.length);
        offset = offset + header.length;
        System.arraycopy(encrypted, 0, packet, offset, encrypted.length);
        return packet;
    }

    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) ((value >> 24) & 0xFF);
        result[1] = (byte) ((value >> 16) & 0xFF);
        result[2] = (byte) ((value >> 8) & 0xFF);
        result[3] = (byte) ((value >> 0) & 0xFF);
        return result;
    }

    public static int bytesToInt(byte[] bArray) {
        return (((int) bArray[0] & 0xFF) << 24) | (((int) bArray[1] & 0xFF) << 16)
                | (((int) bArray[2] & 0xFF) << 8) | (((int) bArray[3] & 0xFF));
    }

    public static byte[] encodePacket(String pid, Map<String, String> dynamicEvent, byte[] body) {
        byte[] header = buildHeader(dynamicEvent);
        byte[] payload = buildPayload(dynamicEvent);
        return encryptPacket(header, payload, new String[]{pid}, new byte[][]{body});

    }

    public static byte[] buildHeader(Map<String, String> dynamicEvent) {
        HeaderProto.Header.Builder header = HeaderProto.Header.newBuilder();
        header.setAppId(dynamicEvent.get("appId"));
        header.setDhid(dynamicEvent.get("dhid"));
        header.setVerCode(dynamicEvent.get("verCode"));
        header.setChanId(dynamicEvent.get("chanId"));
        header.setLang(dynamicEvent.get("lang"));
        header.setImei(dynamicEvent.get("imei"));
        header.setType(0);
        header.setTag("a");
        return header.build().toByteArray();
    }

    public static byte[] buildPayload(Map<String, String> dynamicEvent) {
        PayloadProto.Payload.Builder se = PayloadProto.Payload.newBuilder();
        se.setAppId(dynamicEvent.get("appId"));
        se.setLang(dynamicEvent.get("lang"));
        if (dynamicEvent.containsKey("verName")) {
            se.setVerName(dynamicEvent.get("verName"));
        }
        se.setVerCode(dynamicEvent.get("verCode"));
        se.setChanId(dynamicEvent.get("chanId"));
        se.setImei(dynamicEvent.get("imei"));
        se.setMac(dynamicEvent.get("mac"));
        se.setDhid(dynamicEvent.get("dhid"));
        se.setUhid(dynamicEvent.get("uhid"));
        se.setCapBssid(dynamicEvent.get("capBssid"));
        se.setCapSsid(dynamicEvent.get("capSsid"));
        if (dynamicEvent.containsKey("netModel")) {
            se.setNetModel(dynamicEvent.get("netModel"));
        }
        if (dynamicEvent.containsKey("mapSP")) {
            se.setMapSP(dynamicEvent.get("mapSP"));
        }
        if (dynamicEvent.containsKey("longi")) {
            se.setLongi(dynamicEvent.get("longi"));
        }
        if (dynamicEvent.containsKey("lati")) {
            se.setLati(dynamicEvent.get("lati"));
        }
        se.setTs(dynamicEvent.get("ts"));
        return se.build().toByteArray();
    }
}
