package com.zennora.data.open;

import com.zennora.openapi.common.WKCommon;

import java.util.Map;

public class RequestEncoder {

    private static byte[] encryptPacket(byte[] ba, byte[] se, String[] strArray, byte[]... dArray) {
        return wrapPacket(ba, AesUtils.encryptAes(compress(buildPacket(se, strArray, dArray)), WKCommon.getInstance().getAesKey(), WKCommon.getInstance().getAesIv()));
    }

    private static byte[] buildPacket(byte[] ar, String[] strArray, byte[][] dArray) {
        int d = 0;
        int end = 0;
        d = d + 1;

        end = end + (4 + ar.length + 1); // count/l(ar)/ar
        for (byte[] a : dArray) {
            end = end + (4 + 4 + a.length); // pid/l/a
        }
        byte[] se = new byte[end];

        // 1: package count; 2: ar
        se[d - 1] = (byte) (dArray.length + 1);
        byte[] bbLength = intToBytes(ar.length);
        System.arraycopy(bbLength, 0, se, d, bbLength.length);
        d = d + bbLength.length;
        System.arraycopy(ar, 0, se, d, ar.length);
        d = d + ar.length;

        for (int i = 0; i < strArray.length; i++) {
            int pid = Integer.parseInt(strArray[i]);
            byte[] pidByte = intToBytes(pid);
            System.arraycopy(pidByte, 0, se, d, pidByte.length);
            d = d + pidByte.length;

            byte[] aLength = intToBytes(dArray[i].length);
            System.arraycopy(aLength, 0, se, d, aLength.length);
            d = d + aLength.length;

            System.arraycopy(dArray[i], 0, se, d, dArray[i].length);
            d = d + dArray[i].length;
        }

        return se;
    }

    private static byte[] compress(byte[] se) {
        try {
            se = GzipUtils.compress(se);
        } catch (Exception ex) {
            Logger.e(ex);
        }
        return se;
    }

    private static byte[] wrapPacket(byte[] ba, byte[] se) {
        int d = 0;
        byte[] bb = new byte[(4 + ba.length + 1) + se.length];
        bb[d] = (byte) 0;
        d = d + 1;
        byte[] bbLength = RequestEncoder.intToBytes(ba.length);
        System.arraycopy(bbLength, 0, bb, d, bbLength.length);
        d = d + bbLength.length;
        System.arraycopy(ba, 0, bb, d, ba.length);
        d = d + ba.length;
        System.arraycopy(se, 0, bb, d, se.length);
        return bb;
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
        byte[] ba = buildHeader(dynamicEvent);
        byte[] payload = buildPayload(dynamicEvent);
        return encryptPacket(ba, payload, new String[]{pid}, new byte[][]{body});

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
