/*
 * Configuration holder for an intro message with per-language text, category, image and link
 * fields. IntroMessage.toMessage copies the entry chosen by Util.byLanguage into a
 * MessageManager.Message.
 */
package com.brisalio.guggenheim.db;

import com.brisalio.guggenheim.MessageManager;
import com.brisalio.util.Util;

import java.util.Map;

import javax.annotation.Nullable;

public class GeneralConfig {
    public static class IntroMessageByLanguage {
        public String messageText;
        public String messageCategory;
        public String imageURL;
        public String linkText;
        public String linkURL;
    }

    public static class IntroMessage {
        public Map<String, IntroMessageByLanguage> i18n;

        @Nullable
        public MessageManager.Message toMessage() {
            MessageManager.Message m;
            // When no language entry is found, toMessage returns null instead of an empty message,
            // so callers must check for null.
            IntroMessageByLanguage f = Util.byLanguage(i18n);
            if (f != null) {
                m = new MessageManager.Message();
                m.content = new MessageManager.Message.Content();
                m.content.text = f.messageText;
                m.content.category = f.messageCategory;
                m.content.image_url = f.imageURL;
                m.content.link_text = f.linkText;
                m.content.link_url = f.linkURL;
            } else {
                m = null;
            }
            return m;
        }
    }

    public IntroMessage intro_message;
}
