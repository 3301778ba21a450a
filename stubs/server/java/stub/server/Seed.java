// Stand-in for the Deiduit game server, written from the Android client's calls.
// It is NOT the real server. Seed data of the stand-in's own: categories, quotes, shop, avatars, players.
package stub.server;

import java.util.Random;

final class Seed {
    private Seed() {}

    // code, Italian name, detail (it), detail (en), film titles in Italian, film titles in English
    static final String[][][] CATEGORIE = {
        {{"commedia", "Commedia", "Risate dal grande schermo", "Laughs from the big screen"},
         {"Amici miei", "Il sorpasso", "Fantozzi", "Un sacco bello", "Non ci resta che piangere", "Ricomincio da tre", "L'armata Brancaleone", "Bianco, rosso e Verdone"},
         {"Some Like It Hot", "Airplane!", "Groundhog Day", "The Big Lebowski", "Annie Hall", "Ghostbusters", "Dr. Strangelove", "Tootsie"}},
        {{"fantascienza", "Fantascienza", "Astronavi, robot e futuri possibili", "Starships, robots and possible futures"},
         {"Guerre stellari", "Ritorno al futuro", "Incontri ravvicinati del terzo tipo", "Blade Runner", "Matrix", "Alien", "E.T. l'extra-terrestre", "Terminator"},
         {"Star Wars", "Back to the Future", "The Matrix", "Blade Runner", "Alien", "The Terminator", "Jurassic Park", "2001: A Space Odyssey"}},
        {{"drammatico", "Drammatico", "Storie che lasciano il segno", "Stories that leave a mark"},
         {"Il padrino", "La vita \u00e8 bella", "Nuovo Cinema Paradiso", "Il postino", "La dolce vita", "Ladri di biciclette", "Qualcuno vol\u00f2 sul nido del cuculo", "Via col vento"},
         {"The Godfather", "Casablanca", "Forrest Gump", "The Shawshank Redemption", "Gone with the Wind", "Taxi Driver", "Titanic", "Rocky"}},
        {{"animazione", "Animazione", "Cartoni per tutte le et\u00e0", "Cartoons for all ages"},
         {"Il re leone", "La bella e la bestia", "Toy Story", "Alla ricerca di Nemo", "Shrek", "Aladdin", "La sirenetta", "Up"},
         {"The Lion King", "Beauty and the Beast", "Toy Story", "Finding Nemo", "Shrek", "Aladdin", "Frozen", "The Incredibles"}},
    };

    // id, codice, ordinamento (slot in NegozioListAdapter), sfondo, prezzo, descrizione it, descrizione en
    static final String[][] NEGOZIO = {
        {"1", "remove_ads_sub", "1", "negozio_pubblicita", "1,99", "<b>Niente pubblicit\u00e0</b>", "<b>No ads</b>"},
        {"2", "vite_infinite", "2", "negozio_vite_infinite", "4,99", "<b>Vite infinite</b>", "<b>Unlimited lives</b>"},
        {"3", "compra_5_vite", "3", "negozio_vite", "0,99", "Pacchetto vite piccolo (+20)", "Small lives pack (+20)"},
        {"4", "compra_10_vite", "4", "negozio_vite", "1,49", "Pacchetto vite medio (+30)", "Medium lives pack (+30)"},
        {"5", "compra_20_vite", "5", "negozio_vite", "1,99", "Pacchetto vite grande (+40)", "Large lives pack (+40)"},
        {"6", "compra_50_monete", "6", "negozio_monete", "0,99", "50 monete", "50 coins"},
        {"7", "compra_100_monete", "7", "negozio_monete", "1,79", "100 monete", "100 coins"},
    };

    static final String[] ATTORI = {"Tot\u00f2", "Alberto Sordi", "Sophia Loren", "Marcello Mastroianni", "Anna Magnani", "Vittorio Gassman", "Monica Vitti", "Nino Manfredi"};

    // username, password, facebook id ("" = none); avatar = position + 1
    static final String[][] GIOCATORI = {
        {"marco", "marco123", ""}, {"giulia", "giulia123", "100000000000001"}, {"luca", "luca123", ""}, {"sofia", "sofia123", "100000000000002"},
        {"paolo", "paolo123", ""}, {"chiara", "chiara123", ""}, {"matteo", "matteo123", ""}, {"elena", "elena123", ""},
    };

    static void fill(Store st) {
        synchronized (st) {
            int qid = 0;
            for (String[][] c : CATEGORIE) {
                Store.Cat cat = new Store.Cat();
                cat.code = c[0][0]; cat.nome = c[0][1]; cat.dettIt = c[0][2]; cat.dettEn = c[0][3]; cat.sfondo = "categoria_" + c[0][0];
                st.cats.add(cat);
                for (int l = 1; l <= 2; l++)
                    for (int i = 0; i < c[l].length; i++) {
                        Store.Quote q = new Store.Quote();
                        q.id = ++qid; q.cat = cat.code; q.lang = l == 1 ? "it" : "en"; q.film = c[l][i];
                        q.file = String.format("%s_%s_%02d", cat.code, q.lang, i + 1);
                        q.durata = 5000 + (i * 1300 + l * 700) % 4001;
                        st.quotes.add(q);
                    }
            }
            for (String[] p : NEGOZIO) st.negozio.add(p);
            for (String a : ATTORI) st.attori.add(a);
            for (int i = 0; i < GIOCATORI.length; i++) {
                String[] g = GIOCATORI[i];
                Store.User u = st.addUser(g[0], g[1], g[0] + "@example.com", g[2], "seed-device-" + g[0], "it_IT");
                u.avatar = i + 1;
            }
            // a little history, played through the same rules as the client's calls
            Random r = new Random(42);
            String[] codes = {"commedia_it", "fantascienza_it", "drammatico_en", "animazione_it", "commedia_en"};
            for (int n = 0; n < 12; n++) {
                long a = 1 + r.nextInt(GIOCATORI.length), b = 1 + (a + r.nextInt(GIOCATORI.length - 1)) % GIOCATORI.length;
                Store.Match m = st.creaSfida(a, b, codes[n % codes.length]);
                st.apriSfidato(m.id);
                st.risultato(m.id, a, punteggio(m, r));
                st.risultato(m.id, b, punteggio(m, r));
            }
            Store.Match m = st.creaSfida(5, 6, "commedia_it");          // paolo challenged chiara; she still has to play
            st.risultato(m.id, 5, punteggio(m, r));
            for (long p : new long[]{1, 3}) {                           // marco and luca in an open tournament
                Store.Match t = st.creaTorneo(p, "fantascienza_it");
                st.risultato(t.id, p, punteggio(t, r));
            }
            st.creaSingola(2, "animazione_it", 2000);                   // giulia's single challenge, left unfinished
            st.amico(1, 2, true); st.amico(2, 1, true); st.amico(1, 3, true);
            st.invia(1, 2, "Ciao Giulia! Rivincita sulla commedia?");
            st.invia(2, 1, "Certo, preparati a perdere :)");
            st.invia(4, 1, "Bella partita ieri!");
            for (Store.User u : st.users.values()) { u.vite = Store.MAX_VITE; u.lastSfida = 0; }
        }
    }

    /** Scores as the client sends them: "roundId;score@..." with 0 for a wrong answer. */
    static String punteggio(Store.Match m, Random r) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 5; k++) {
            if (k > 0) b.append('@');
            b.append(m.rid[k]).append(';').append(r.nextInt(4) == 0 ? 0 : 300 + r.nextInt(700));
        }
        return b.toString();
    }
}
