/*
 * Parses a scanned command barcode into settings values. processCmdBarcode splits the text on the
 * given delimiter and passes each piece to processCmd, which matches a prefix code and stores the
 * rest of the piece in one of four fields that the getters read back. A later command overwrites
 * an earlier one, and unrecognised pieces are ignored.
 */
package com.dranetra.entities;

public class CommandProc {

    public static final String DRANETRA_CMD_PREFIX = "SSTCMD1134\r";
    public static final String SST_CMD_PREFIX = "ELMCMD]";
    /**
     * Carriage return, the same character that ends DRANETRA_CMD_PREFIX; SST_CMD_DELIMITER is ']',
     * which ends SST_CMD_PREFIX.
     */
    public static final char DRANETRA_CMD_DELIMITER = 13;
    public static final char SST_CMD_DELIMITER = 93;
    public static final String CMD_REG_CODE = "AC";
    public static final String CMD_DEFAULT_PROFILE_FIRST = "PRFN";
    public static final String CMD_DEFAULT_PROFILE_LAST = "PRLN";
    public static final String CMD_ROOM_NAME = ">RM";
    public static final String CMD_SESSION_NAME = ">S";

    private String regCode = "";
    private String defaultProfileFirstName = "";
    private String defaultProfileLastName = "";
    private String roomName = "";

    public String getRegCode() {
        return regCode;
    }

    public String getDefaultProfileFirstName() {
        return defaultProfileFirstName;
    }

    public String getDefaultProfileLastName() {
        return defaultProfileLastName;
    }

    public String getRoomName() {
        return roomName;
    }

    public void processCmdBarcode(String barcode, char cmdDelimiter) {
        // The delimiter is escaped with a backslash so a regex metacharacter such as ']' matches
        // literally. A leading prefix piece such as "ELMCMD" matches no command code, and split
        // drops trailing empty pieces.
        String[] commands = barcode.split(String.format("\\%c",cmdDelimiter));
        for (int i = 0; i < commands.length; i++) {
            processCmd(commands[i]);
        }
    }

    private void processCmd(String cmdStr) {
        if (cmdStr.startsWith(CMD_REG_CODE)) {
            regCode = cmdStr.substring(CMD_REG_CODE.length(), cmdStr.length());
        } else if (cmdStr.startsWith(CMD_DEFAULT_PROFILE_FIRST)) {
            defaultProfileFirstName = cmdStr.substring(CMD_DEFAULT_PROFILE_FIRST.length(), cmdStr.length());
        } else if (cmdStr.startsWith(CMD_DEFAULT_PROFILE_LAST)) {
            defaultProfileLastName = cmdStr.substring(CMD_DEFAULT_PROFILE_LAST.length(), cmdStr.length());
        } else if (cmdStr.startsWith(CMD_ROOM_NAME)) {
            roomName = cmdStr.substring(CMD_ROOM_NAME.length(), cmdStr.length());
        } else if (cmdStr.startsWith(CMD_SESSION_NAME)) {
            roomName = cmdStr.substring(CMD_SESSION_NAME.length(), cmdStr.length());
        }
    }
}
