// Stand-in for the game's sound manager (class_1144): logs each sound played (id, pitch).
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_1144 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sound");

    public void method_4873(class_1109 sound) {
        LOGGER.info("sound {} pitch {}", sound.sound().id(), sound.pitch());
    }
}
