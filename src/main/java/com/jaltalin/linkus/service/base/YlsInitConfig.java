/*
 * Immutable settings for initYlsSDK, built through the nested Builder. The cache path is required
 * by the Builder constructor, and each flag stays false until its setter is called. The
 * package-private fields are read directly by YlsBaseManager.
 */
package com.jaltalin.linkus.service.base;

public class YlsInitConfig {
    final String cachePath;
    final boolean supportCallWaiting;
    final boolean ec;
    final boolean agc;
    final boolean nc;

    private YlsInitConfig(Builder builder) {
        this.cachePath = builder.cachePath;
        this.supportCallWaiting = builder.supportCallWaiting;
        this.ec = builder.ec;
        this.agc = builder.agc;
        this.nc = builder.nc;
    }

    public static final class Builder {
        private final String cachePath;
        private boolean supportCallWaiting;
        private boolean ec;
        private boolean agc;
        private boolean nc;

        /**
         * cachePath is the directory that gets linkus.log and its backup, and it is passed to the
         * core as its project path.
         */
        public Builder(String cachePath) {
            this.cachePath = cachePath;
        }

        public Builder supportCallWaiting(boolean supportCallWaiting) {
            this.supportCallWaiting = supportCallWaiting;
            return this;
        }

        // 回声消除
        public Builder ec(boolean ec) {
            this.ec = ec;
            return this;
        }

        // 自动增益
        public Builder agc(boolean agc) {
            this.agc = agc;
            return this;
        }

        // 降噪
        public Builder nc(boolean nc) {
            this.nc = nc;
            return this;
        }

        public YlsInitConfig build() {
            return new YlsInitConfig(this);
        }
    }
}
