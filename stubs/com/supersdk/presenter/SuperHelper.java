package com.supersdk.presenter;

/**
 * Stand-in for the host game SDK, which is outside code: it only holds what the game's SDK
 * set-up and login hand it (game id, channel, package name and the login result), so that the
 * dialogs can read them.
 */
public class SuperHelper {

    private static final SuperHelper api = new SuperHelper();

    private final GameHandle gameHandle = new GameHandle();
    private String game_id;
    private String platform;
    private String packageName;

    public static SuperHelper geApi() {
        return api;
    }

    /**
     * What the game's SDK set-up and login give: remark is the login result, JSON with
     * super_user_id.
     */
    public void init(String game_id, String platform, String packageName, String remark) {
        this.game_id = game_id;
        this.platform = platform;
        this.packageName = packageName;
        gameHandle.remark = remark;
    }

    public GameHandle getGameHandle() {
        return gameHandle;
    }

    public String getGame_id() {
        return game_id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPackageName() {
        return packageName;
    }

    public static class GameHandle {
        private String remark;

        public String getRemark() {
            return remark;
        }
    }
}
