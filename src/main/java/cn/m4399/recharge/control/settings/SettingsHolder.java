/*
 * A builder fills a SettingsProvider through its setters, then apply gives that provider to the
 * RechargeSettings singleton. The getters are what RechargeSettings reads.
 */
package cn.m4399.recharge.control.settings;

import cn.m4399.recharge.RechargeSettings;

/** Puts a builder's settings into effect. */
public class SettingsHolder {
    /** The values RechargeSettings reads. */
    public static class SettingsProvider {
        private boolean logEnabled;
        private boolean supportExcess;
        /**
         * When a setter is never called the defaults hold: orientation 0 and empty strings. The
         * string getters return null only if a setter was given null.
         */
        private int orientation = 0;
        private String gameUnion = "";
        private String gameName = "";
        private String serverId = "";

        public void setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
        }

        public void setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public int getOrientation() {
            return orientation;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public String getServerId() {
            return serverId;
        }
    }

    /**
     * Call this once the setters are done, so the provider handed over already holds the wanted
     * values.
     */
    public void apply(SettingsProvider provider) {
        RechargeSettings.getInstance().setProvider(provider);
    }
}
