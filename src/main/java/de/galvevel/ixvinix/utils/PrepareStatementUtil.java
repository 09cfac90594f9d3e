package de.galvevel.ixvinix.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PrepareStatementUtil {

    private PrepareStatementUtil() {
    }

    /**
     * Sets Binary data into PrepareStatement.
     * For 0 Length Blob, a Binary Stream is set
     * @param preparedStatement
     * @param index
     * @param bytes
     * @throws SQLException
     */
    public static void setBlob(PreparedStatement preparedStatement, int index, byte[] bytes) throws SQLException {
        InputStream byteStream = new ByteArrayInputStream(bytes);
        int byteslen = bytes.length;

        // An empty array is bound as a binary stream of length 0 instead of a Blob.
        if (byteslen == 0) {
            preparedStatement.setBinaryStream(index, byteStream, byteslen);
        } else {
            preparedStatement.setBlob(index, byteStream, byteslen);
        }
    }

    public static void setClob(PreparedStatement preparedStatement, int index, byte[] bytes) throws SQLException {
        // The bytes are decoded as UTF-8, so invalid sequences become replacement characters.
        String content = new String(bytes, StandardCharsets.UTF_8);
        preparedStatement.setClob(index, new StringReader(content));

    }

    /**
     * Calculates a md5 checksum of the given bytes
     * @param fileContent
     * @return the checksum as lowercase hex string
     * @throws NoSuchAlgorithmException
     */
    public static String md5Sum(byte[] fileContent) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(fileContent, 0, fileContent.length);
        byte[] digest = md5.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff keeps negative bytes from sign-extending, so each byte gives
            // exactly two hex digits and the result is 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }
}
