package com.obdetro.reswizard.core;

import com.bianlifeng.porscheutil.EncryptionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/** Writes .qp packages (with their .qpmd5) the way the package server and the app's assets hold them. */
public final class QpTestFiles {
    private QpTestFiles() {
    }

    /**
     * Writes qp: "qp", the header length (int32 LE), the header JSON and the files' bytes; and
     * qp + "md5": the encrypted md5 of qp, Base64. Returns that md5. deps are "id:minVersion".
     */
    public static String write(File qp, String hybridId, int version, String runtimeVersion, Map<String, byte[]> files,
                        String... deps) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        JSONArray list = new JSONArray();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // sl is "start,length" within the data after the header; the first file starts at 0,
            // and the next at the sum of the lengths before it.
            list.put(new JSONObject().put("url", file.getKey()).put("sl", data.size() + "," + file.getValue().length));
            data.write(file.getValue());
        }
        // hybridid is the package id that readQp returns as packageId.
        JSONObject header = new JSONObject().put("hybridid", hybridId).put("version", version).put("files", list)
                .put("rnx", new JSONObject().put("runtimeVersion", runtimeVersion));
        JSONArray depList = new JSONArray();
        for (String dep : deps) {
            depList.put(new JSONObject().put("projectId", dep.split(":")[0]).put("minVersion", Integer.parseInt(dep.split(":")[1])));
        }
        header.put("depPackages", depList);
        // The header length counts UTF-8 bytes, not characters.
        byte[] head = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("qp".getBytes(StandardCharsets.US_ASCII));
        // Little-endian: a header of 300 bytes is written as 2C 01 00 00.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(head.length).array());
        out.write(head);
        out.write(data.toByteArray());
        // The parent folders are made so a path in a folder not yet made can be written.
        qp.getParentFile().mkdirs();
        Files.write(qp.toPath(), out.toByteArray());
        String md5 = encryptedMd5(qp);
        // The md5 file sits beside the package, named with "md5" appended: demo.qp gets
        // demo.qpmd5.
        Files.write(new File(qp.getPath() + "md5").toPath(), md5.getBytes(StandardCharsets.UTF_8));
        return md5;
    }

    /** The md5 of the file as the package server names it: encrypted with the md5 key, Base64. */
    static String encryptedMd5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            // Lowercase hex, two digits a byte: 32 characters.
            hex.append(String.format("%02x", b));
        }
        byte[] sealed = EncryptionUtil.encrypt(hex.toString().getBytes(StandardCharsets.UTF_8),
                "porscheutil-md5".getBytes(StandardCharsets.UTF_8), EncryptionUtil.getVersion());
        // Base64 can hold '/', '+' and '=', which the package file names must carry.
        return Base64.getEncoder().encodeToString(sealed);
    }
}
