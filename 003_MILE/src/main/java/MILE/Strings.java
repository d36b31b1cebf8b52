/*
 * Holds label text in five languages, with each array in the same order as languageCodes.
 */
package MILE;

final class Strings { static String language;

    static final String[] episodeLabels = { "EPISODE ", "CHAPITRE ", "EPISODIO ", "FOLGE ", "EPISODIO " };
    static final String[] loadingLabels = { "LOADING...", "CHARGEMENT...", "CARICAMENTO...", "LADEVORGANG...", "CARGANDO..." };
    static final String[] languageCodes = { "EN", "FR", "IT", "DE", "ES" };
}
