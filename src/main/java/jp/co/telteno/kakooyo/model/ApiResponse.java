/*
 * Holds the outcome of a server call as a ResultCode in status, with any returned bytes in data.
 */
package jp.co.telteno.kakooyo.model;

public class ApiResponse {
    public enum ResultCode {
        Success,
        InvalidArgumentErr,
        MaintenanceErr,
        ConnectingErr,
        PostDataErr,
        GetDataErr,
        NotLoginErr;
    }

    /** 結果 */
    public ResultCode status;

    public byte[] data;
}
