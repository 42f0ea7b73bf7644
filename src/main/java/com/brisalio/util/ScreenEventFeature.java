/*
 * Lets an implementer report an optional ScreenAction, which pairs a Type with a screen name and
 * is made through four static factories; a null from getScreenAction means no action is reported.
 */
package com.brisalio.util;

import javax.annotation.Nullable;

public interface ScreenEventFeature {

    @Nullable
    ScreenAction getScreenAction();

    class ScreenAction {
        enum Type {
            PUSH,
            REPLACE,
            POP,
            RESET
        }

        private final Type type;
        private final String screenName;

        public static ScreenAction push(String newScreen) {
            return new ScreenAction(Type.PUSH, newScreen);
        }

        public static ScreenAction replace(String newScreen) {
            return new ScreenAction(Type.REPLACE, newScreen);
        }

        /**
         * Only pop carries no name, so getScreenName is null for POP; push, replace and reset pass
         * their argument through unchanged, null included.
         */
        public static ScreenAction pop() {
            return new ScreenAction(Type.POP, null);
        }

        public static ScreenAction reset(String onlyScreen) {
            return new ScreenAction(Type.RESET, onlyScreen);
        }

        /**
         * The constructor is package-private, so code outside this package can create actions only
         * through the factories.
         */
        ScreenAction(Type type, @Nullable String screenName) {
            this.type = type;
            this.screenName = screenName;
        }

        public Type getType() {
            return type;
        }

        @Nullable
        public String getScreenName() {
            return this.screenName;
        }

        @Override
        public String toString() {
            return StringUtils.strf("{%s: %s}", type, screenName);
        }
    }
}
