/*
 * Keeps the whole client session in static fields: the server URLs and the ad, push and social ids
 * set up in the static block, the logged-in user's profile, and the state of the match in play.
 * The match state covers the round index, the per-round scores and outcomes, and the opponent's
 * data. initializeUserInfo and updateSituazioneUtente copy server DTOs into the profile fields.
 * initPartita resets the match state from a challenge, after which the round helpers read and
 * write five-slot arrays indexed by numeroRound. storeOnBundle and restoreFromBundle mirror most
 * fields through an Android Bundle, while storeGameStatus and retrieveGameStatus persist a
 * suspended match as attribute/value rows keyed by codicePartita.
 */
package com.nornero.deiduit.model;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.groboot.pushapps.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nornero.deiduit.utils.DatabaseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class DaGame implements Serializable {

    /**
     * Read by the static block to choose the server. Its initializer runs before that block
     * because it comes first in the class, so any value other than PRODUCTION here selects the
     * development server.
     */
    public static String mode = "PRODUCTION";

    /**
     * Base server address. The URLs derived from it in the static block are built once at class
     * load, so assigning daServer later does not change urlServer, urlRepo or urlFotoFb.
     */
    public static String daServer;

    public static String urlServer;
    public static String urlRepo;
    public static String urlFotoFb;
    public static String adMobIdPublisher;
    /**
     * Of the ad unit ids, only this one is written to the bundle by storeOnBundle; ADMOB_REWARDED
     * keeps its class-load value across a restore.
     */
    public static String ADMOB_APPUNIT_INIZIO_SFIDA = "YOUR_ADMOB_APPUNIT_INIZIO_SFIDA";
    public static String ADMOB_REWARDED = "YOUR_ADMOB_REWARDED_UNIT";
    public static String adMobMode = "PRODUCTION";
    public static String GOOGLE_API_PROJECT_NUMBER = "YOUR_GOOGLE_API_PROJECT_NUMBER";
    public static String PUSHAPPS_APP_TOKEN = "YOUR_PUSHAPPS_APP_TOKEN";
    public static String fbAppId;
    public static String[] fbPermission;

    public static PushManager pushAppsInstance;

    public static DisplayImageOptions defaultOptions;

    // images
    public static String image;

    // login
    public static long userid = 0;
    public static String username = null;
    public static String password = null;
    public static String email = null;
    public static String facebookId = null;
    /**
     * Together with viteinfinite, these two counters decide possoGiocare: the user may play while
     * their sum is positive.
     */
    public static long sfideToDo = 0;
    public static long sfideComprate = 0;
    public static long coins = 0;
    public static Date lastSfida = null;
    public static Date nextSfida = null;
    public static long cuffie = 0;
    public static long livello = 0;
    public static long puntiLivello = 0;
    /**
     * The user's avatar starts at 1, while the opponent's avatar below starts at 0.
     */
    public static long avatar = 1;
    public static long puntiClassifica = 0;
    public static long nuoviMessaggi = 0;
    public static String interlocutore = null;
    public static long numeroSfideAperte = 0;
    public static long codicePartita = 0;
    /**
     * Zero-based index of the current round into rounds, punteggio and risultato. incrementaSfida
     * never moves it past 4, which is the last of the five slots.
     */
    public static int numeroRound = 0;
    public static int punteggioTotale = 0;
    public static long punteggioRound = 0;
    /**
     * One score object per round, allocated with length 5 by initPartita and retrieveGameStatus. A
     * slot stays null until setCurrentPunteggio fills it.
     */
    public static PunteggioRoundDTO[] punteggio = null;
    public static SfidaDTO testataPartita = null;
    /**
     * Boxed Boolean rather than boolean, so a null slot marks a round with no outcome yet;
     * storeGameStatus writes rows only for non-null slots.
     */
    public static Boolean[] risultato = new Boolean[5];
    public static RoundDTO[] rounds = null;
    public static String categoria = null;

    public static long idAvversario = 0;
    public static long idAmico = 0;
    public static String usernameAvversario = null;
    public static String facebookIdAvversario = null;
    public static int punteggioAvversario = 0;
    public static long avatarAvversario = 0;

    // flag partita sospesa
    public static boolean partitaSospesa;

    public static String sesso;
    public static String registrationId = "";
    public static String deviceId = "";

    // pubblicita?
    public static int pubblicita;

    public static String news = "";

    // stato connessione
    public static int connesso;

    // vite infinite
    public static int viteinfinite;

    // giocate
    public static int giocate;

    // rivincita
    public static int rivincita = 1;

    public static String deviceLanguage;
    public static String locale;

    public static Location currentLocation;

    public static Class<?> classeHelp;

    // codice torneo
    public static long idTorneo;

    public static double costo;

    // sfida singola
    public static boolean sfidaSingola;

    // token
    public static String token = "";

    // lingua sfida
    public static String sfidaLingua = "";

    public static int limitListView = 100;

    // in app billing
    public static BillingClient billingClient;

    public static int sogliaSfideGratis;

    /**
     * Attribute names of the rows written by storeGameStatus and matched case-insensitively by
     * retrieveGameStatus. Renaming one leaves rows saved under the old name unread.
     */
    private static String ATT_NUMERO_ROUND;
    private static String ATT_PUNTEGGIO_TOTALE;
    private static String ATT_PUNTEGGIO_0_ID;
    private static String ATT_PUNTEGGIO_0_PTG;
    private static String ATT_PUNTEGGIO_1_ID;
    private static String ATT_PUNTEGGIO_1_PTG;
    private static String ATT_PUNTEGGIO_2_ID;
    private static String ATT_PUNTEGGIO_2_PTG;
    private static String ATT_PUNTEGGIO_3_ID;
    private static String ATT_PUNTEGGIO_3_PTG;
    private static String ATT_PUNTEGGIO_4_ID;
    private static String ATT_PUNTEGGIO_4_PTG;
    private static String ATT_RISULTATO_0;
    private static String ATT_RISULTATO_1;
    private static String ATT_RISULTATO_2;
    private static String ATT_RISULTATO_3;
    private static String ATT_RISULTATO_4;
    private static String ATT_PUNTI_VITTORIA;

    /**
     * Of these three five-slot arrays, only arrayCitazioni is carried in the bundle; the players
     * and durations are not restored by restoreFromBundle.
     */
    public static String[] arrayCitazioni = new String[5];
    public static MediaPlayer[] arrayMediaPlayer = new MediaPlayer[5];
    public static int[] duration = new int[5];

    public static boolean isRinging = false;
    public static boolean puoiPartire = false;

    public static long minimo;
    /**
     * Saved with the match under the punti_vit attribute and read back with Integer.parseInt, so
     * it round-trips only while it fits in an int.
     */
    public static long puntiVit;
    public static long puntiSconf;

    public static boolean classificaPunti = false;

    public static String titolo;

    public static ArrayList<HashMap<String, String>> listaCategorieItaliano;
    public static ArrayList<HashMap<String, String>> listaCategorieInglese;

    public static String backConversazione = "";
    public static String backCategoria = "";
    public static String backRicercaUtenti = "";
    public static String backNegozio = "";


    static {
        // The constant is on the left, so the check does not depend on mode being non-null.
        if ("PRODUCTION".equals(mode)) {
            daServer = "https://203.0.113.10";
        } else {
            daServer = "http://192.168.1.139:8080";
        }
        // The setting deiduit.server points the app at another server, such as a stand-in on this machine.
        daServer = System.getProperty("deiduit.server", daServer);

        urlServer = daServer.concat("/srv/");
        urlRepo = daServer.concat("/citazioni/en/");
        urlFotoFb = daServer.concat("/foto_fb");

        adMobIdPublisher = "YOUR_ADMOB_PUBLISHER_ID";
        fbAppId = "YOUR_FACEBOOK_APP_ID";

        // Single-entry permission list, passed through the bundle as a string array.
        fbPermission = new String[1];
        fbPermission[0] = "publish_actions";

        // The row keys are set once at class load, so they hold their values before any store or
        // retrieve call can use them.
        ATT_NUMERO_ROUND = "numero_round";
        ATT_PUNTEGGIO_TOTALE = "punteggio_totale";
        ATT_PUNTI_VITTORIA = "punti_vit";

        ATT_PUNTEGGIO_0_ID = "punteggio_0_id";
        ATT_PUNTEGGIO_0_PTG = "punteggio_0_punteggio";
        ATT_PUNTEGGIO_1_ID = "punteggio_1_id";
        ATT_PUNTEGGIO_1_PTG = "punteggio_1_punteggio";
        ATT_PUNTEGGIO_2_ID = "punteggio_2_id";
        ATT_PUNTEGGIO_2_PTG = "punteggio_2_punteggio";
        ATT_PUNTEGGIO_3_ID = "punteggio_3_id";
        ATT_PUNTEGGIO_3_PTG = "punteggio_3_punteggio";
        ATT_PUNTEGGIO_4_ID = "punteggio_4_id";
        ATT_PUNTEGGIO_4_PTG = "punteggio_4_punteggio";

        ATT_RISULTATO_0 = "risultato_0";
        ATT_RISULTATO_1 = "risultato_1";
        ATT_RISULTATO_2 = "risultato_2";
        ATT_RISULTATO_3 = "risultato_3";
        ATT_RISULTATO_4 = "risultato_4";

    }

    /**
     * Copies the session into the bundle under keys equal to the field names, so every field added
     * here needs a matching read in restoreFromBundle. Dates, arrays and DTOs go in through
     * putSerializable, so their element types must be Serializable for the bundle to be parcelled.
     * Fields such as idAmico, token and urlFotoFb are not saved.
     */
    public static void storeOnBundle(final Bundle bundle) {
        bundle.putString("mode", mode);

        // url server
        bundle.putString("daServer", daServer);
        bundle.putString("urlServer", urlServer);
        bundle.putString("urlRepo", urlRepo);

        // A null location is stored as null and restored as null.
        bundle.putParcelable("currentLocation", currentLocation);

        // admob id publisher, modo
        bundle.putString("adMobIdPublisher", adMobIdPublisher);
        bundle.putString("ADMOB_APPUNIT_INIZIO_SFIDA", ADMOB_APPUNIT_INIZIO_SFIDA);
        bundle.putString("adMobMode", adMobMode);

        // google api id progetto
        bundle.putString("GOOGLE_API_PROJECT_NUMBER", GOOGLE_API_PROJECT_NUMBER);

        // push apps
        bundle.putString("PUSHAPPS_APP_TOKEN", PUSHAPPS_APP_TOKEN);

        // fb
        bundle.putString("fbAppId", fbAppId);
        bundle.putStringArray("fbPermission", fbPermission);

        // metto in bundle gli elementi che mi servono
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("email", email);
        bundle.putString("facebookId", facebookId);
        bundle.putString("sesso", sesso);
        bundle.putString("registrationId", registrationId);
        bundle.putString("deviceId", deviceId);

        bundle.putLong("userid", userid);
        bundle.putLong("sfideToDo", sfideToDo);
        bundle.putLong("sfideComprate", sfideComprate);
        bundle.putLong("coins", coins);
        bundle.putLong("cuffie", cuffie);
        bundle.putLong("livello", livello);
        bundle.putLong("puntiLivello", puntiLivello);
        bundle.putLong("puntiClassifica", puntiClassifica);
        bundle.putLong("avatar", avatar);

        bundle.putSerializable("lastSfida", lastSfida);
        bundle.putSerializable("nextSfida", nextSfida);

        bundle.putInt("pubblicita", pubblicita);
        bundle.putInt("connesso", connesso);

        bundle.putInt("viteinfinite", viteinfinite);
        bundle.putInt("giocate", giocate);

        // These longs are autoboxed to Long by putSerializable; restoreFromBundle reads them back
        // with getLong, which unwraps the same boxed value.
        bundle.putSerializable("nuoviMessaggi", nuoviMessaggi);
        bundle.putSerializable("numeroSfideAperte", numeroSfideAperte);

        bundle.putLong("codicePartita", codicePartita);
        bundle.putLong("punteggioRound", punteggioRound);

        bundle.putLong("idAvversario", idAvversario);
        bundle.putLong("avatarAvversario", avatarAvversario);
        bundle.putLong("punteggioRound", punteggioRound);

        bundle.putString("categoria", categoria);

        bundle.putString("usernameAvversario", usernameAvversario);
        bundle.putString("facebookIdAvversario", facebookIdAvversario);
        bundle.putString("image", image);

        bundle.putString("locale", locale);

        bundle.putInt("numeroRound", numeroRound);
        bundle.putInt("punteggioTotale", punteggioTotale);
        bundle.putInt("punteggioAvversario", punteggioAvversario);

        bundle.putBoolean("partitaSospesa", partitaSospesa);

        // The arrays keep their null slots, so a partly played match comes back with the same
        // empty rounds.
        bundle.putSerializable("punteggio", punteggio);
        bundle.putSerializable("testataPartita", testataPartita);
        bundle.putSerializable("risultato", risultato);
        bundle.putSerializable("rounds", rounds);

        bundle.putSerializable("arrayCitazioni", arrayCitazioni);

    }

    /**
     * Inverse of storeOnBundle. A key missing from the bundle yields null for strings and objects,
     * 0 for getLong and getInt, and false for getBoolean. Restoring from a bundle that
     * storeOnBundle did not fill therefore resets those fields instead of keeping their current
     * values, while fields that have no key keep whatever they held.
     */
    public static void restoreFromBundle(final Bundle bundle) {
        mode = bundle.getString("mode");

        // url server
        daServer = bundle.getString("daServer");
        urlServer = bundle.getString("urlServer");
        urlRepo = bundle.getString("urlRepo");

        currentLocation = (Location) bundle.getParcelable("currentLocation");

        // admob id publisher, modo
        adMobIdPublisher = bundle.getString("adMobIdPublisher");
        ADMOB_APPUNIT_INIZIO_SFIDA = bundle.getString("ADMOB_APPUNIT_INIZIO_SFIDA");
        adMobMode = bundle.getString("adMobMode");

        // google api id progetto
        GOOGLE_API_PROJECT_NUMBER = bundle.getString("GOOGLE_API_PROJECT_NUMBER");

        // push apps
        PUSHAPPS_APP_TOKEN = bundle.getString("PUSHAPPS_APP_TOKEN");

        // fb
        fbAppId = bundle.getString("fbAppId");
        fbPermission = bundle.getStringArray("fbPermission");

        username = bundle.getString("username");
        password = bundle.getString("password");
        email = bundle.getString("email");
        facebookId = bundle.getString("facebookId");
        sesso = bundle.getString("sesso");
        registrationId = bundle.getString("registrationId");
        deviceId = bundle.getString("deviceId");

        userid = bundle.getLong("userid");
        sfideToDo = bundle.getLong("sfideToDo");
        sfideComprate = bundle.getLong("sfideComprate");
        coins = bundle.getLong("coins");
        cuffie = bundle.getLong("cuffie");
        livello = bundle.getLong("livello");
        puntiLivello = bundle.getLong("puntiLivello");
        avatar = bundle.getLong("avatar");
        puntiClassifica = bundle.getLong("puntiClassifica");

        nuoviMessaggi = bundle.getLong("nuoviMessaggi");
        numeroSfideAperte = bundle.getLong("numeroSfideAperte");

        lastSfida = (Date) bundle.getSerializable("lastSfida");
        nextSfida = (Date) bundle.getSerializable("nextSfida");

        pubblicita = bundle.getInt("pubblicita");
        connesso = bundle.getInt("connesso");

        viteinfinite = bundle.getInt("viteinfinite");
        giocate = bundle.getInt("giocate");

        codicePartita = bundle.getLong("codicePartita");
        punteggioRound = bundle.getLong("punteggioRound");

        idAvversario = bundle.getLong("idAvversario");
        avatarAvversario = bundle.getLong("avatarAvversario");
        punteggioRound = bundle.getLong("punteggioRound");

        categoria = bundle.getString("categoria");

        usernameAvversario = bundle.getString("usernameAvversario");
        facebookIdAvversario = bundle.getString("facebookIdAvversario");
        image = bundle.getString("image");

        locale = bundle.getString("locale");

        numeroRound = bundle.getInt("numeroRound");
        punteggioTotale = bundle.getInt("punteggioTotale");
        punteggioAvversario = bundle.getInt("punteggioAvversario");

        partitaSospesa = bundle.getBoolean("partitaSospesa");

        // Each cast expects the exact array type that storeOnBundle put under the key; any other
        // type under that key throws ClassCastException.
        punteggio = (PunteggioRoundDTO[]) bundle.getSerializable("punteggio");
        testataPartita = (SfidaDTO) bundle.getSerializable("testataPartita");
        risultato = (Boolean[]) bundle.getSerializable("risultato");
        rounds = (RoundDTO[]) bundle.getSerializable("rounds");

        arrayCitazioni = (String[]) bundle.getSerializable("arrayCitazioni");

    }

    /**
     * Fills the profile from the login response and leaves all match fields and opponent fields
     * untouched; loginDTO must be non-null.
     */
    public static void initializeUserInfo(final LoginResultDTO loginDTO) {
        coins = loginDTO.getCoins();
        cuffie = loginDTO.getCuffie();
        email = loginDTO.getEmail();
        sfideComprate = loginDTO.getSfideComprate();
        facebookId = loginDTO.getFacebookId();
        userid = loginDTO.getId();
        avatar = loginDTO.getAvatar();
        livello = loginDTO.getLivello();
        locale = loginDTO.getLocale();
        sesso = loginDTO.getSesso();
        registrationId = loginDTO.getRegistrationId();
        puntiLivello = loginDTO.getPuntiLivello();
        puntiClassifica = loginDTO.getPuntiClassifica();
        sfideToDo = loginDTO.getSfideTodo();
        lastSfida = loginDTO.getTimestamp();
        username = loginDTO.getUsername();
        lastSfida = loginDTO.getLastSfida();
        nextSfida = loginDTO.getNextSfida();
        pubblicita = loginDTO.getPubblicita();
        connesso = loginDTO.getConnesso();
        viteinfinite = loginDTO.getViteinfinite();
        giocate = loginDTO.getGiocate();
        rivincita = loginDTO.getRivincita();
    }

    /**
     * Empties each slot before dropping the reference. Afterwards punteggio, rounds and risultato
     * are null, so getCurrentRound, the setCurrent methods and storeGameStatus throw
     * NullPointerException until initPartita or retrieveGameStatus allocates them again.
     */
    public static void dispose() {
        if (punteggio != null) {
            for (int i = 0; i < punteggio.length; i++) {
                punteggio[i] = null;
            }
        }

        punteggio = null;

        if (rounds != null) {
            for (int i = 0; i < rounds.length; i++) {
                rounds[i] = null;
            }
        }
        rounds = null;

        if (risultato != null) {
            for (int i = 0; i < risultato.length; i++) {
                risultato[i] = null;
            }
        }
        risultato = null;

    }

    /**
     * Turns the current match into rows of game code, attribute and value, then passes the whole
     * list to DatabaseHandler in one call. It needs punteggio and risultato to be non-null. For
     * example, with numeroRound 1, total 150, puntiVit 10, round 0 (id 7, 100 points, won) and
     * round 1 (id 8, 50 points, lost), it writes numero_round=1, punteggio_totale=150,
     * punti_vit=10, punteggio_0_id=7, punteggio_0_punteggio=100, punteggio_1_id=8,
     * punteggio_1_punteggio=50, risultato_0=T and risultato_1=F.
     */
    public static void storeGameStatus(final Context context) {
        // store sfida
        final DatabaseHandler dbHandler = new DatabaseHandler(context);

        final ArrayList<SituazioneGameItem> items = new ArrayList<>();

        addItem(items, codicePartita, ATT_NUMERO_ROUND, String.valueOf(numeroRound));
        addItem(items, codicePartita, ATT_PUNTEGGIO_TOTALE, String.valueOf(punteggioTotale));
        addItem(items, codicePartita, ATT_PUNTI_VITTORIA, String.valueOf(puntiVit));

        String attPunteggio = null;
        String attRisultato = null;
        String attId = null;

        // Rounds that have no score yet are skipped, so only filled slots produce an id row and a
        // points row.
        for (int i = 0; i < punteggio.length; i++) {
            if (punteggio[i] == null) {
                continue;
            }

            attId = null;
            attPunteggio = null;

            // Maps the slot index to its pair of row keys; retrieveGameStatus uses the same pairs
            // to rebuild the slot.
            switch (i) {
                case 0:
                    attId = ATT_PUNTEGGIO_0_ID;
                    attPunteggio = ATT_PUNTEGGIO_0_PTG;
                    break;

                case 1:
                    attId = ATT_PUNTEGGIO_1_ID;
                    attPunteggio = ATT_PUNTEGGIO_1_PTG;
                    break;

                case 2:
                    attId = ATT_PUNTEGGIO_2_ID;
                    attPunteggio = ATT_PUNTEGGIO_2_PTG;
                    break;

                case 3:
                    attId = ATT_PUNTEGGIO_3_ID;
                    attPunteggio = ATT_PUNTEGGIO_3_PTG;
                    break;

                case 4:
                    attId = ATT_PUNTEGGIO_4_ID;
                    attPunteggio = ATT_PUNTEGGIO_4_PTG;
                    break;
            }

            addItem(items, codicePartita, attId, String.valueOf(punteggio[i].getId()));
            addItem(items, codicePartita, attPunteggio, String.valueOf(punteggio[i].getPunteggio()));
        }

        for (int i = 0; i < risultato.length; i++) {
            if (risultato[i] == null) {
                continue;
            }

            attRisultato = null;

            switch (i) {
                case 0:
                    attRisultato = ATT_RISULTATO_0;
                    break;
                case 1:
                    attRisultato = ATT_RISULTATO_1;
                    break;
                case 2:
                    attRisultato = ATT_RISULTATO_2;
                    break;
                case 3:
                    attRisultato = ATT_RISULTATO_3;
                    break;
                case 4:
                    attRisultato = ATT_RISULTATO_4;
                    break;
            }

            // The unboxing happens only after the null check above; the outcome is saved as the
            // text T or F.
            if (risultato[i]) {
                addItem(items, codicePartita, attRisultato, "T");
            } else {
                addItem(items, codicePartita, attRisultato, "F");
            }

        }

        dbHandler.addSituazioneGame(items);

    }

    /**
     * Builds one row tying an attribute and its text value to the game code, and appends it to the
     * list being collected.
     */
    private static void addItem(final ArrayList<SituazioneGameItem> items, final long codice, final String key, final String value) {
        final SituazioneGameItem item = new SituazioneGameItem();
        item.setGame(codice);
        item.setAttributo(key);
        item.setValore(value);
        items.add(item);
    }

    /**
     * Loads the rows saved for the current codicePartita, so that field must be set before the
     * call. It replaces punteggio and risultato with fresh five-slot arrays and marks the match as
     * suspended before parsing, even when no rows are found. Each row is tested against every key
     * by name, ignoring case. rounds, testataPartita and the opponent fields are not touched.
     */
    public static void retrieveGameStatus(final Context context) {
        // carico la sfida
        final DatabaseHandler dbHandler = new DatabaseHandler(context);

        final List<SituazioneGameItem> sfida = dbHandler.getSituazioneGame(codicePartita);

        punteggio = null;
        punteggio = new PunteggioRoundDTO[5];
        risultato = null;
        risultato = new Boolean[5];

        partitaSospesa = true;

        for (int i = 0; i < sfida.size(); i++) {
            final SituazioneGameItem item = sfida.get(i);

            if (ATT_PUNTI_VITTORIA.equalsIgnoreCase(item.getAttributo())) {
                // Every numeric row value goes through Integer.parseInt, so a non-numeric value
                // throws NumberFormatException and stops the load partway through.
                puntiVit = Integer.parseInt(item.getValore());
            }

            if (ATT_NUMERO_ROUND.equalsIgnoreCase(item.getAttributo())) {
                numeroRound = Integer.parseInt(item.getValore());
            }

            if (ATT_PUNTEGGIO_TOTALE.equalsIgnoreCase(item.getAttributo())) {
                punteggioTotale = Integer.parseInt(item.getValore());
            }

            // The id row and the points row of a slot may arrive in either order: whichever comes
            // first creates the DTO, and the second fills in the other part of the same object.
            if (ATT_PUNTEGGIO_0_ID.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[0];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setId(Integer.parseInt(item.getValore()));
                punteggio[0] = punt;
            }

            if (ATT_PUNTEGGIO_0_PTG.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[0];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setPunteggio(Integer.parseInt(item.getValore()));
                punteggio[0] = punt;
            }

            if (ATT_PUNTEGGIO_1_ID.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[1];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setId(Integer.parseInt(item.getValore()));
                punteggio[1] = punt;
            }

            if (ATT_PUNTEGGIO_1_PTG.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[1];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setPunteggio(Integer.parseInt(item.getValore()));
                punteggio[1] = punt;
            }

            if (ATT_PUNTEGGIO_2_ID.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[2];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setId(Integer.parseInt(item.getValore()));
                punteggio[2] = punt;
            }

            if (ATT_PUNTEGGIO_2_PTG.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[2];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setPunteggio(Integer.parseInt(item.getValore()));
                punteggio[2] = punt;
            }

            if (ATT_PUNTEGGIO_3_ID.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[3];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setId(Integer.parseInt(item.getValore()));
                punteggio[3] = punt;
            }

            if (ATT_PUNTEGGIO_3_PTG.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[3];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setPunteggio(Integer.parseInt(item.getValore()));
                punteggio[3] = punt;
            }

            if (ATT_PUNTEGGIO_4_ID.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[4];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setId(Integer.parseInt(item.getValore()));
                punteggio[4] = punt;
            }

            if (ATT_PUNTEGGIO_4_PTG.equalsIgnoreCase(item.getAttributo())) {
                PunteggioRoundDTO punt = punteggio[4];
                if (punt == null) {
                    punt = new PunteggioRoundDTO();
                }
                punt.setPunteggio(Integer.parseInt(item.getValore()));
                punteggio[4] = punt;
            }

            if (ATT_RISULTATO_0.equalsIgnoreCase(item.getAttributo())) {
                // Only T, in either case, restores a win; any other saved value becomes false
                // rather than null.
                risultato[0] = "T".equalsIgnoreCase(item.getValore());
            }
            if (ATT_RISULTATO_1.equalsIgnoreCase(item.getAttributo())) {
                risultato[1] = "T".equalsIgnoreCase(item.getValore());
            }
            if (ATT_RISULTATO_2.equalsIgnoreCase(item.getAttributo())) {
                risultato[2] = "T".equalsIgnoreCase(item.getValore());
            }
            if (ATT_RISULTATO_3.equalsIgnoreCase(item.getAttributo())) {
                risultato[3] = "T".equalsIgnoreCase(item.getValore());
            }
            if (ATT_RISULTATO_4.equalsIgnoreCase(item.getAttributo())) {
                risultato[4] = "T".equalsIgnoreCase(item.getValore());
            }
        }
    }

    /**
     * Removes only the rows saved under the current codicePartita, so call it before initPartita
     * switches to another match.
     */
    public static void deleteGameStatus(final Context context) {
        final DatabaseHandler dbHandler = new DatabaseHandler(context);
        dbHandler.deleteSituazioneGame(codicePartita);
    }

    /**
     * Answers for the current codicePartita, so it reflects the match set by initPartita or
     * restoreFromBundle.
     */
    public static boolean isGameSaved(final Context context) {
        final DatabaseHandler dbHandler = new DatabaseHandler(context);
        return dbHandler.isSfidaSalvata(codicePartita);
    }

    /**
     * Refreshes the profile from a status response. The two challenge dates are replaced only when
     * the response carries them, so a response without them keeps the previous values. Every other
     * field is overwritten as received, news included even when null. userid, username, email and
     * avatar are left as they were.
     */
    public static void updateSituazioneUtente(final SituazioneUtenteDTO situazioneUtenteDTO) {
        facebookId = situazioneUtenteDTO.getFacebookId();
        coins = situazioneUtenteDTO.getCoins();
        cuffie = situazioneUtenteDTO.getCuffie();
        puntiLivello = situazioneUtenteDTO.getPuntiLivello();
        if (situazioneUtenteDTO.getLastSfida() != null) {
            lastSfida = situazioneUtenteDTO.getLastSfida();
        }
        if (situazioneUtenteDTO.getNextSfida() != null) {
            nextSfida = situazioneUtenteDTO.getNextSfida();
        }
        livello = situazioneUtenteDTO.getLivello();
        sfideComprate = situazioneUtenteDTO.getSfideComprate();
        sfideToDo = situazioneUtenteDTO.getSfideTodo();
        puntiClassifica = situazioneUtenteDTO.getPuntiClassifica();
        pubblicita = situazioneUtenteDTO.getPubblicita();
        news = situazioneUtenteDTO.getNews();

        viteinfinite = situazioneUtenteDTO.getViteinfinite();
        giocate = situazioneUtenteDTO.getGiocate();
        rivincita = situazioneUtenteDTO.getRivincita();
    }

    /**
     * Starts a new match from the challenge: it zeroes the round and score counters, allocates
     * empty five-slot arrays and clears categoria. It takes rounds and the opponent's data from
     * sfida and marks the match as not suspended. sfida must be non-null.
     */
    public static void initPartita(final SfidaDTO sfida) {
        numeroRound = 0;
        punteggioTotale = 0;
        punteggioRound = 0;
        punteggio = new PunteggioRoundDTO[5];
        testataPartita = sfida;
        risultato = new Boolean[5];
        rounds = sfida.getRounds();
        categoria = null;
        codicePartita = sfida.getId();
        idAvversario = sfida.getIdAvversario();
        punteggioAvversario = sfida.getPunteggioAvversario();
        usernameAvversario = sfida.getUsernameAvversario();
        partitaSospesa = false;
        avatarAvversario = sfida.getAvatarAvversario();
        facebookIdAvversario = sfida.getFacebookIdAvversario();

        connesso = sfida.getConnesso();

    }

    /**
     * Reads rounds at numeroRound, so rounds must be non-null and hold more than numeroRound
     * entries.
     */
    public static RoundDTO getCurrentRound() {
        return rounds[numeroRound];
    }

    /**
     * Records the current round's outcome, autoboxed into the risultato slot at numeroRound.
     */
    public static void setCurrentRisultato(final boolean esito) {
        risultato[numeroRound] = esito;
    }

    public static void setCurrentPunteggio(final PunteggioRoundDTO punt) {
        punteggio[numeroRound] = punt;
    }

    /**
     * True at index 4 or above; with five slots, index 4 is the fifth and final round.
     */
    public static boolean isLastRound() {
        return numeroRound >= 4;
    }

    public static boolean isFirstRound() {
        return numeroRound == 0;
    }

    /**
     * Moves to the next round only below the last one: 3 becomes 4, but at 4 it stays 4. The
     * per-round score is cleared in both cases.
     */
    public static void incrementaSfida() {
        if (numeroRound < 4) {
            numeroRound++;
        }
        punteggioRound = 0;
    }

    /**
     * For example, 0 to-do plus 2 bought gives 2, so the user can play; with both at 0, play is
     * allowed only when viteinfinite is exactly 1.
     */
    public static boolean possoGiocare() {
        return (sfideToDo + sfideComprate) > 0 || viteinfinite == 1;
    }

}
