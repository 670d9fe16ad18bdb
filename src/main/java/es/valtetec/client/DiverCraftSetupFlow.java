package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Estado compartido por los tres pasos del asistente: lo elegido hasta ahora,
 * que solo se aplica en la pantalla de confirmación.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftSetupFlow {
    /**
     * Game language codes. They are stored in the onboarding record and compared with equals.
     */
    static final String SPANISH = "es_es";
    static final String ENGLISH = "en_us";
    /** The lowest scale that still fits every DiverCraft screen on a small window. */
    static final int DEFAULT_INTERFACE_SCALE = 2;

    /**
     * The screens write this field directly. It may hold a code other than the two above when set
     * from outside.
     */
    String language;
    DiverCraftExperienceConfig.QualityPreset preset = DiverCraftExperienceConfig.QualityPreset.BALANCED;
    int interfaceScale = DEFAULT_INTERFACE_SCALE;

    /**
     * @param currentLanguage the game's current language code; any English variant starts the
     *                        assistant in English, everything else in Spanish.
     */
    DiverCraftSetupFlow(String currentLanguage) {
        // For example, "en_gb" starts in English, while "fr_fr" or null starts in Spanish.
        this.language = isEnglish(currentLanguage) ? ENGLISH : SPANISH;
    }

    /** Picks the text for the chosen language; only Spanish and English are offered. */
    String text(String spanish, String english) {
        return isEnglish(language) ? english : spanish;
    }

    /**
     * Display name of the chosen language. A code the assistant does not offer (set from outside)
     * falls back to the game's current language code, so the summary line is never empty.
     */
    String languageName(class_310 client) {
        if (SPANISH.equals(language)) {
            return "Español";
        }
        if (ENGLISH.equals(language)) {
            return "English";
        }
        if (language != null && !language.isBlank()) {
            return language;
        }
        // Reached only when language is null or blank.
        return client.field_1690.field_1883;
    }

    static boolean isEnglish(String languageCode) {
        // A case-sensitive prefix test: "en_au" counts as English, but "EN_US" does not.
        return languageCode != null && languageCode.startsWith("en");
    }
}
