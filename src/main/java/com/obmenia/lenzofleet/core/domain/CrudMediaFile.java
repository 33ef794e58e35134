/*
 * A plain bean describing one pending photo upload: the file's location and name, a description,
 * the float coordinates, the project id, and the session token and user email it is sent with.
 * Equality and hash code are both built from the same eight-field array, so they stay consistent
 * with each other, as hash-based collections require.
 */
package com.obmenia.lenzofleet.core.domain;

import java.util.Arrays;

/**
 * A photo queued for background upload, stored in preferences through Gson. Copies read back
 * from the stored JSON are equal to the original, so equality compares every field.
 */
public class CrudMediaFile {
    private String fileUri;
    private String fileName;
    private String fileDesc;
    private float lat;
    private float lon;
    private int projectId;
    private String sessionToken;
    private String userEmail;

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * Order and membership here serve both equals and hashCode; a new field has to be added here,
     * or copies that differ only in it will compare equal.
     */
    private Object[] fields() {
        return new Object[]{fileUri, fileName, fileDesc, lat, lon, projectId, sessionToken, userEmail};
    }

    @Override
    public boolean equals(Object o) {
        // lat and lon are boxed to Float, whose equals compares bit patterns, so NaN equals NaN
        // while 0.0 and -0.0 differ.
        return o instanceof CrudMediaFile && Arrays.equals(fields(), ((CrudMediaFile) o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }
}
