// Stand-in for the Deiduit game server, written from the Android client's calls.
// It is NOT the real server: rules and codes come from what the client sends and reads.
package stub.server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

/** In-memory state and every endpoint's answer, computed from that state. All public work is synchronized. */
final class Store {

    static final int MAX_VITE = 5;                 // free lives; one comes back every hour
    static final long ORA = 3_600_000L;
    static final long SCADENZA = 72 * ORA;         // a 1-vs-1 challenge expires after 72 h
    static final int SOGLIA_GRATIS = 100;          // free plays before bought lives are needed
    static final int TORNEO_MAX = 4;               // players per tournament
    static final int BONUS_MASTER = 5;             // coins to both sides when a master is chosen
    static final int PUNTI_LIVELLO = 5000;         // level points per level
    static final String[] AVATAR_FILE = {"avatar_1", "avatar_2", "avatar_3", "avatar_4", "avatar_5", "avatar_6", "avatar_7", "avatar_8"};
    static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    static final class User {
        long id, coins = 10, vite = MAX_VITE, comprate, cuffie, puntiLivello, puntiClassifica, vitaDa, lastSfida, lastLogin, master;
        String username, password, email, sesso = "M", fbid = "", locale = "it_IT", regId = "", deviceId = "";
        int avatar = 1, connesso, pubblicita, viteinfinite, rivincita = 1, giocate, logins, invitiFb;
        final Set<Long> amici = new LinkedHashSet<>(), bloccati = new LinkedHashSet<>();
    }
    static final class Msg { long id, from, to, ts; String testo; boolean letto, delFrom, delTo; }
    static final class Quote { int id, durata; String cat, lang, file, film; }
    static final class Cat { String code, nome, dettIt, dettEn, sfondo; }
    static final class Match {
        long id, a, b, torneo, created, closed, minimo; int kind, stato; // kind 0 = 1-vs-1, 1 = single, 2 = tournament; stato 0 open, 1 closed, 2 cancelled
        String cat; Quote[] q; String[][] alt; final int[] rid = new int[5]; final int[][] pt = new int[2][5];
        final boolean[] played = new boolean[2], started = new boolean[2]; Long winner; // user id, 0 = draw, -1 = the app (single), null = none
    }
    static final class Torneo { long id, created; String cat; int stato; Quote[] q; String[][] alt; final List<Long> players = new ArrayList<>(); }
    static final class Acquisto { long user, ts; String costo, token; int tipo, valore; }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Match> matches = new LinkedHashMap<>();
    final Map<Long, Torneo> tornei = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Acquisto> acquisti = new ArrayList<>();
    final List<Quote> quotes = new ArrayList<>();
    final List<Cat> cats = new ArrayList<>();
    final List<String[]> negozio = new ArrayList<>();   // id, codice, ordinamento, sfondo, prezzo, descrizione it, descrizione en
    final List<String> attori = new ArrayList<>();
    final Random rnd = new Random();
    long seqUser, seqMatch, seqMsg, seqTorneo; int seqRound;
    int versionCode = 1;

    static long now() { return System.currentTimeMillis(); }
    static String fmt(long ms) { return DF.format(Instant.ofEpochMilli(ms)); }
    static String s(Object o) { return String.valueOf(o); }
    static Map<String, Object> M(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static long num(String v, long def) {
        try { return v == null ? def : Long.parseLong(v.trim()); } catch (NumberFormatException e) {
            try { return (long) Double.parseDouble(v.trim()); } catch (NumberFormatException e2) { return def; }
        }
    }
    @SuppressWarnings("unchecked")
    static Map<String, Object> form(String json) {
        try { Object o = Json.parse(json); return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); } catch (RuntimeException e) { return new HashMap<>(); }
    }
    static String str(Map<String, Object> j, String k) { Object o = j.get(k); return o == null ? "" : s(o).trim(); }

    // ------------------------------------------------------------------ users
    User byName(String n) { if (n == null) return null; for (User u : users.values()) if (u.username.equalsIgnoreCase(n.trim())) return u; return null; }
    User byEmail(String e) { if (e == null || e.isEmpty()) return null; for (User u : users.values()) if (u.email.equalsIgnoreCase(e.trim())) return u; return null; }
    User byFb(String f) { if (f == null || f.isEmpty() || f.equals("null")) return null; for (User u : users.values()) if (u.fbid.equals(f)) return u; return null; }
    boolean deviceFull(String dev) {
        if (dev == null || dev.isEmpty() || dev.equals("null")) return false;
        int n = 0; for (User u : users.values()) if (dev.equals(u.deviceId)) n++;
        return n >= 3;
    }
    boolean blocked(User a, User b) { return a.bloccati.contains(b.id) || b.bloccati.contains(a.id); }
    static long livello(User u) { return 1 + u.puntiLivello / PUNTI_LIVELLO; }

    User addUser(String username, String password, String email, String fbid, String dev, String locale) {
        User u = new User();
        u.id = ++seqUser; u.username = username; u.password = password == null ? "" : password; u.email = email == null ? "" : email;
        u.fbid = fbid == null ? "" : fbid; u.connesso = u.fbid.isEmpty() ? 0 : 1; u.deviceId = dev == null ? "" : dev;
        if (locale != null && !locale.isEmpty()) u.locale = locale;
        u.vitaDa = now();
        users.put(u.id, u);
        return u;
    }

    /** Free lives come back one an hour, up to MAX_VITE. */
    void regen(User u) {
        long t = now();
        while (u.vite < MAX_VITE && t - u.vitaDa >= ORA) { u.vite++; u.vitaDa += ORA; }
    }
    /** One life per challenge started: free lives first, then bought ones; none with infinite lives. */
    void spend(User u) {
        regen(u);
        u.giocate++; u.lastSfida = now();
        if (u.viteinfinite == 1) return;
        if (u.vite > 0) { if (u.vite >= MAX_VITE) u.vitaDa = now(); u.vite--; }
        else if (u.comprate > 0) u.comprate--;
    }
    Long nextSfida(User u) { return u.vite < MAX_VITE && u.viteinfinite == 0 ? u.vitaDa + ORA : null; }
    Long lastSfida(User u) { return u.lastSfida > 0 ? u.lastSfida : null; }

    Map<String, Object> err(String code, String msg) { return M("codiceLogin", code, "msgLogin", msg); }

    Map<String, Object> loginJson(User u, String msg) {
        regen(u);
        return M("codiceLogin", "000", "msgLogin", msg, "id", u.id, "username", u.username, "email", u.email, "sesso", u.sesso,
                "locale", u.locale, "avatar", u.avatar, "facebookid", u.fbid, "timestamp", now(), "coins", u.coins, "cuffie", u.cuffie,
                "livello", livello(u), "puntiLivello", u.puntiLivello, "sfideComprate", u.comprate, "sfideTodo", u.vite,
                "registrationId", u.regId, "puntiClassifica", u.puntiClassifica, "pubblicita", u.pubblicita, "connesso", u.connesso,
                "viteinfinite", u.viteinfinite, "rivincita", u.rivincita, "giocate", u.giocate,
                "lastSfida", lastSfida(u), "nextSfida", nextSfida(u));
    }
    void touch(User u, String regId, String dev) {
        if (regId != null && !regId.isEmpty() && !regId.equals("null")) u.regId = regId;
        if (dev != null && !dev.isEmpty() && !dev.equals("null")) u.deviceId = dev;
        u.lastLogin = now(); u.logins++;
    }

    Object login(Map<String, String> f) {
        User u = byName(f.get("username")); String pw = f.get("password");
        if (u == null || pw == null || pw.isEmpty() || !pw.equals(u.password)) return err("001", "Username o password errati");
        touch(u, f.get("registration_id"), f.get("device_id"));
        return loginJson(u, "Login effettuato");
    }
    Object loginFb(Map<String, String> f) {
        User u = byFb(f.get("facebookid"));
        if (u == null) return err("001", "Utente Facebook non registrato");
        u.connesso = 1; touch(u, null, f.get("deviceid"));
        return loginJson(u, "Login effettuato");
    }
    Object checkFb(Map<String, String> f) {
        Map<String, Object> j = form(f.get("form"));
        String fb = f.get("facebookid"); if (fb == null || fb.isEmpty()) fb = str(j, "facebookid");
        if (fb.isEmpty() || fb.equals("null")) return err("001", "Facebook id mancante");
        String dev = str(j, "deviceid");
        User u = byFb(fb);
        if (u == null) {
            String us = str(j, "username"), em = str(j, "email");
            if (us.isEmpty() || us.length() > 15) return err("001", "Username non valido");
            if (byName(us) != null) return err("002", "Username gi\u00e0 presente");
            if (byEmail(em) != null) return err("005", "E-mail gi\u00e0 presente");
            if (deviceFull(dev)) return err("010", "Troppi utenti sullo stesso dispositivo");
            u = addUser(us, "", em, fb, dev, null);
        }
        u.connesso = 1; touch(u, null, dev);
        return loginJson(u, "Login effettuato");
    }
    Object register(Map<String, String> f) {
        Map<String, Object> j = form(f.get("form"));
        String us = str(j, "username"), pw = str(j, "password"), em = str(j, "email"), dev = str(j, "deviceid");
        if (us.isEmpty() || pw.isEmpty() || em.isEmpty()) return err("001", "Campi obbligatori mancanti");
        if (us.length() > 15 || !us.matches("[a-zA-Z0-9._]+")) return err("006", "Caratteri non validi nello username");
        if (!em.matches("[^@\\s]+@[^@\\s]+")) return err("003", "E-mail non valida");
        if (byName(us) != null) return err("002", "Username gi\u00e0 presente");
        if (byEmail(em) != null) return err("005", "E-mail gi\u00e0 presente");
        if (deviceFull(dev)) return err("010", "Troppi utenti sullo stesso dispositivo");
        User u = addUser(us, pw, em, null, dev, str(j, "locale"));
        if (!str(j, "sesso").isEmpty()) u.sesso = str(j, "sesso");
        return loginJson(u, "Registrazione effettuata");
    }
    Object recupera(Map<String, String> f) {
        User u = byName(f.get("username"));
        String em = f.get("email");
        if (u == null || em == null || !u.email.equalsIgnoreCase(em.trim()) || u.email.isEmpty()) return err("001", "Username o e-mail errati");
        StringBuilder b = new StringBuilder();
        String az = "abcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) b.append(az.charAt(rnd.nextInt(az.length())));
        u.password = b.toString();
        return M("msgLogin", u.password, "codiceLogin", "000");
    }

    Map<String, Object> situazione(User u) {
        if (u == null) return M();
        regen(u);
        return M("puntiLivello", u.puntiLivello, "livello", livello(u), "cuffie", u.cuffie, "coins", u.coins, "sfideComprate", u.comprate,
                "sfideTodo", u.vite, "puntiClassifica", u.puntiClassifica, "facebookId", u.fbid, "pubblicita", u.pubblicita,
                "viteinfinite", u.viteinfinite, "rivincita", u.rivincita, "giocate", u.giocate, "sogliasfidegratis", SOGLIA_GRATIS,
                "news", news(u), "lastSfida", lastSfida(u), "nextSfida", nextSfida(u));
    }
    String news(User u) {
        int n = daGiocare(u.id).size(); long m = unread(u.id);
        boolean en = u.locale.startsWith("en");
        if (n == 0 && m == 0) return "";
        return en ? n + " challenge(s) to play, " + m + " unread message(s)" : n + " sfide da giocare, " + m + " messaggi non letti";
    }

    Object getInfo(User u, String codice, String mex) {
        if (u == null) return M("codice", "001", "mex", "Utente non trovato");
        return M("id", u.id, "username", u.username, "email", u.email, "sesso", u.sesso, "facebookid", u.fbid, "codice", codice, "mex", mex);
    }
    Object updateInfo(User u, Map<String, String> f) {
        if (u == null) return M("codice", "001", "mex", "Utente non trovato");
        Map<String, Object> j = form(f.get("form"));
        String us = str(j, "username"), em = str(j, "email"), pw = str(j, "password");
        if (us.isEmpty()) us = u.username;
        if (em.isEmpty()) em = u.email;
        if (us.length() > 15 || !us.matches("[a-zA-Z0-9._]+")) return getInfo(u, "005", "Caratteri non validi");
        User o = byName(us); if (o != null && o != u) return getInfo(u, "004", "Username gi\u00e0 presente");
        o = byEmail(em); if (o != null && o != u) return getInfo(u, "002", "E-mail gi\u00e0 presente");
        u.username = us; u.email = em;
        if (!pw.isEmpty()) u.password = pw;
        if (!str(j, "sesso").isEmpty()) u.sesso = str(j, "sesso");
        return getInfo(u, "000", "Dati aggiornati");
    }

    // ------------------------------------------------------------------ messages, friends, blocks
    long unread(long me) { long n = 0; for (Msg m : msgs) if (m.to == me && !m.letto && !m.delTo) n++; return n; }
    boolean visible(Msg m, long me) { return (m.from == me && !m.delFrom) || (m.to == me && !m.delTo); }

    Map<String, Object> msgRow(Msg m, User from, User to, User other, String tipo, boolean letto) {
        return M("idMittente", s(from.id), "idDestinatario", s(to.id), "testo", m.testo, "dataInvio", fmt(m.ts), "tipo", tipo,
                "letto", letto ? "1" : "0", "interlocutore", other.username, "idInterlocutore", s(other.id), "avatar", s(other.avatar),
                "fbidMittente", from.fbid, "fbidDestinatario", to.fbid);
    }
    /** One row per partner with the last visible message; oriented me -> partner (the list shows fbidDestinatario as the partner's picture). */
    List<Object> conversazioni(long me) {
        User u = users.get(me); List<Object> out = new ArrayList<>(); if (u == null) return out;
        Map<Long, Msg> last = new LinkedHashMap<>();
        for (Msg m : msgs) if (visible(m, me)) last.put(m.from == me ? m.to : m.from, m);
        List<Msg> l = new ArrayList<>(last.values()); l.sort((x, y) -> Long.compare(y.ts, x.ts));
        for (Msg m : l) {
            long pid = m.from == me ? m.to : m.from; User p = users.get(pid); if (p == null) continue;
            boolean letto = true; for (Msg x : msgs) if (x.from == pid && x.to == me && !x.letto && !x.delTo) letto = false;
            out.add(msgRow(m, u, p, p, m.from == me ? "INV" : "RIC", letto));
        }
        return out;
    }
    List<Object> conversazione(long me, long other) {
        User u = users.get(me), o = users.get(other); List<Object> out = new ArrayList<>(); if (u == null || o == null) return out;
        for (Msg m : msgs)
            if (visible(m, me) && ((m.from == me && m.to == other) || (m.from == other && m.to == me)))
                out.add(msgRow(m, users.get(m.from), users.get(m.to), o, m.from == me ? "INV" : "RIC", m.letto));
        return out;
    }
    long invia(long from, long to, String testo) {
        User a = users.get(from), b = users.get(to);
        if (a == null || b == null || a == b || testo == null || testo.trim().isEmpty() || blocked(a, b)) return -1;
        Msg m = new Msg(); m.id = ++seqMsg; m.from = from; m.to = to; m.ts = now(); m.testo = testo; msgs.add(m);
        return 1;
    }
    Object segnaLetti(long me, long other) {
        int n = 0; for (Msg m : msgs) if (m.from == other && m.to == me && !m.letto) { m.letto = true; n++; }
        return M("codice", "000", "letti", n);
    }
    Object cancellaConversazione(long me, long other) {
        int n = 0;
        for (Msg m : msgs) {
            if (m.from == me && m.to == other && !m.delFrom) { m.delFrom = true; n++; }
            if (m.to == me && m.from == other && !m.delTo) { m.delTo = true; n++; }
        }
        return M("codice", "000", "cancellati", n);
    }
    Object eliminaCancellati() {
        int before = msgs.size(); msgs.removeIf(m -> m.delFrom && m.delTo);
        return M("codice", "000", "eliminati", before - msgs.size());
    }
    boolean amico(long a, long b, boolean add) {
        User x = users.get(a), y = users.get(b); if (x == null || y == null || x == y) return false;
        if (!add) return x.amici.remove(b);
        return !blocked(x, y) && x.amici.add(b);
    }
    boolean blocco(long a, long b, boolean add) {
        User x = users.get(a), y = users.get(b); if (x == null || y == null || x == y) return false;
        return add ? x.bloccati.add(b) : x.bloccati.remove(b);
    }
    List<Object> bloccati(long me) {
        List<Object> out = new ArrayList<>(); User u = users.get(me); if (u == null) return out;
        for (long id : u.bloccati) { User b = users.get(id); if (b != null)
            out.add(M("id", (int) b.id, "username", b.username, "avatar", b.avatar, "email", b.email, "sesso", b.sesso, "facebookid", b.fbid)); }
        return out;
    }
    Map<String, Object> userRow(User me, User o) {
        return M("id", s(o.id), "username", o.username, "avatar", s(o.avatar), "facebookid", o.fbid, "connesso", s(o.connesso),
                "rivincita", s(o.rivincita), "isAmico", me.amici.contains(o.id) ? "1" : "0", "isBloccato", me.bloccati.contains(o.id) ? "1" : "0",
                "email", "", "cuffie", s(o.cuffie), "livello", s(livello(o)));
    }
    List<Object> ricerca(long me, String testo, String mioNome) {
        List<Object> out = new ArrayList<>(); User u = users.get(me);
        if (u == null || testo == null || testo.trim().isEmpty()) return out;
        String t = testo.trim().toLowerCase();
        for (User o : users.values())
            if (o != u && !o.username.equalsIgnoreCase(mioNome == null ? "" : mioNome) && o.username.toLowerCase().contains(t) && !o.bloccati.contains(me))
                out.add(userRow(u, o));
        return out;
    }
    List<Object> amici(long me) {
        List<Object> out = new ArrayList<>(); User u = users.get(me); if (u == null) return out;
        for (long id : u.amici) { User o = users.get(id); if (o != null) out.add(userRow(u, o)); }
        return out;
    }
    List<Object> avversariRandom(long me) {
        List<Object> out = new ArrayList<>(); User u = users.get(me); if (u == null) return out;
        List<User> l = new ArrayList<>(); for (User o : users.values()) if (o != u && !blocked(u, o)) l.add(o);
        Collections.shuffle(l, rnd);
        for (User o : l.subList(0, Math.min(10, l.size()))) out.add(userRow(u, o));
        return out;
    }
    List<Object> avversariRecenti(long me) {
        List<Object> out = new ArrayList<>(); User u = users.get(me); if (u == null) return out;
        List<Match> l = new ArrayList<>(); for (Match m : matches.values()) if (m.kind == 0 && (m.a == me || m.b == me)) l.add(m);
        Collections.reverse(l);
        Set<Long> seen = new LinkedHashSet<>();
        for (Match m : l) { long o = m.a == me ? m.b : m.a; if (seen.size() < 10) seen.add(o); }
        for (long id : seen) { User o = users.get(id); if (o != null) out.add(userRow(u, o)); }
        return out;
    }

    // ------------------------------------------------------------------ rankings, statistics, goals
    List<Object> classifica(Map<String, String> f, int tipo) {
        List<User> l = new ArrayList<>(users.values());
        Comparator<User> c = tipo == 0 ? Comparator.comparingLong((User u) -> u.puntiClassifica)
                : tipo == 1 ? Comparator.comparingLong((User u) -> u.cuffie) : Comparator.comparingLong((User u) -> u.puntiLivello);
        l.sort(c.reversed().thenComparingLong(u -> u.id));
        int from = (int) Math.max(0, num(f.get("position"), 0)), size = (int) Math.max(1, num(f.get("size"), 100));
        List<Object> out = new ArrayList<>();
        for (int i = from; i < l.size() && i < from + size; i++) {
            User u = l.get(i);
            Map<String, Object> r = M("username", u.username);
            if (tipo == 0) r.put("puntiClassifica", s(u.puntiClassifica));
            else if (tipo == 1) r.put("punteggioTotale", s(u.cuffie));
            else r.put("livello", s(livello(u)));
            r.putAll(M("avatar", s(u.avatar), "posizione", s(i + 1), "idUtente", s(u.id), "facebookId", u.fbid, "connesso", s(u.connesso)));
            out.add(r);
        }
        return out;
    }
    static int tot(int[] p) { int t = 0; for (int x : p) t += x; return t; }
    int side(Match m, long me) { return m.a == me ? 0 : m.b == me && m.kind == 0 ? 1 : -1; }

    /** giocate, vinte, perse, pareggiate, punteggioMassimo, totali, esatte. */
    long[] stats(long me) {
        long[] s = new long[7];
        for (Match m : matches.values()) {
            int i = side(m, me); if (i < 0 || !m.played[i]) continue;
            s[0]++; s[4] = Math.max(s[4], tot(m.pt[i])); s[5] += 5;
            for (int p : m.pt[i]) if (p > 0) s[6]++;
            if (m.stato == 1 && m.winner != null && m.kind != 2) { if (m.winner == me) s[1]++; else if (m.winner == 0) s[3]++; else s[2]++; }
        }
        return s;
    }
    List<Object> statistichePersonali(long me) {
        List<Object> out = new ArrayList<>(); if (!users.containsKey(me)) return out;
        long[] s = stats(me); long err = s[5] - s[6];
        long pe = s[5] == 0 ? 0 : Math.round(s[6] * 100.0 / s[5]), pr = s[5] == 0 ? 0 : 100 - pe;
        out.add(M("giocate", s(s[0]), "vinte", s(s[1]), "perse", s(s[2]), "pareggiate", s(s[3]), "punteggioMassimo", s(s[4]),
                "totali", s(s[5]), "esatte", s(s[6]), "errate", s(err), "percEsatte", pe + "%", "percErrate", pr + "%"));
        return out;
    }
    List<Object> statisticheAvversari(long me) {
        Map<Long, long[]> per = new LinkedHashMap<>(); // giocate, vittorie, sconfitte, pareggi
        for (Match m : matches.values()) {
            int i = side(m, me); if (i < 0 || m.kind != 0 || m.stato != 1 || m.winner == null) continue;
            long[] r = per.computeIfAbsent(i == 0 ? m.b : m.a, k -> new long[4]);
            r[0]++; if (m.winner == me) r[1]++; else if (m.winner == 0) r[3]++; else r[2]++;
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : per.entrySet()) {
            User o = users.get(e.getKey()); if (o == null) continue; long[] r = e.getValue();
            out.add(M("giocate", s(r[0]), "vittorie", s(r[1]), "sconfitte", s(r[2]), "pareggi", s(r[3]), "avversario", o.username,
                    "fbIdAvversario", o.fbid, "avatarAvversario", s(o.avatar)));
        }
        return out;
    }
    // simbolo, titolo it, titolo en, descrizione it, descrizione en, stat index (stats()), target, medal
    static final Object[][] OBIETTIVI = {
        {"prima_sfida", "Primo ciak", "First take", "Gioca la tua prima sfida", "Play your first challenge", 0, 1L, "medaglia_bronzo"},
        {"dieci_sfide", "Sfidante", "Challenger", "Gioca 10 sfide", "Play 10 challenges", 0, 10L, "medaglia_argento"},
        {"cinquanta_sfide", "Veterano", "Veteran", "Gioca 50 sfide", "Play 50 challenges", 0, 50L, "medaglia_oro"},
        {"prima_vittoria", "Prima vittoria", "First win", "Vinci una sfida", "Win a challenge", 1, 1L, "medaglia_bronzo"},
        {"dieci_vittorie", "Campione", "Champion", "Vinci 10 sfide", "Win 10 challenges", 1, 10L, "medaglia_argento"},
        {"cento_esatte", "Cinefilo", "Film buff", "Riconosci 100 citazioni", "Guess 100 quotes", 6, 100L, "medaglia_argento"},
        {"punteggio_4000", "Orecchio d'oro", "Golden ear", "Fai almeno 4000 punti in una sfida", "Score at least 4000 in a challenge", 4, 4000L, "medaglia_oro"},
    };
    List<Object> obiettivi(long me, String locale) {
        List<Object> out = new ArrayList<>(); if (!users.containsKey(me)) return out;
        boolean en = locale != null && locale.startsWith("en"); long[] s = stats(me);
        for (Object[] o : OBIETTIVI) {
            long v = s[(Integer) o[5]], t = (Long) o[6];
            out.add(M("simbolo", o[0], "titolo", o[en ? 2 : 1], "descrizione", o[en ? 4 : 3], "result", o[7],
                    "raggiunto", s(v >= t), "percentuale", Math.min(100, v * 100 / t) + "%"));
        }
        return out;
    }

    // ------------------------------------------------------------------ shop, coins, master, purchases
    List<Object> negozio(String locale) {
        boolean en = locale != null && locale.startsWith("en"); List<Object> out = new ArrayList<>();
        for (String[] p : negozio) out.add(M("id", p[0], "codice", p[1], "descrizione", en ? p[6] : p[5], "ordinamento", p[2], "sfondo", p[3], "prezzo", p[4]));
        return out;
    }
    boolean coins(User u, long delta) {
        if (u == null || u.coins + delta < 0) return false;
        u.coins += delta; return true;
    }
    boolean transazione(User u, Map<String, String> f) {
        if (u == null) return false;
        int tipo = (int) num(f.get("tipo"), 0), valore = (int) num(f.get("valore"), 0);
        String token = f.get("token") == null ? "" : f.get("token");
        if (tipo < 1 || tipo > 4 || valore <= 0) return false;
        if (!token.isEmpty()) for (Acquisto a : acquisti) if (token.equals(a.token)) return false;
        Acquisto a = new Acquisto(); a.user = u.id; a.ts = now(); a.costo = f.get("costo"); a.token = token; a.tipo = tipo; a.valore = valore;
        acquisti.add(a);
        switch (tipo) {
            case 1: u.pubblicita = 1; break;
            case 2: u.viteinfinite = 1; break;
            case 3: u.comprate += valore; break;
            default: u.coins += valore;
        }
        return true;
    }
    boolean bonusSlave(long slave, long master) {
        User s = users.get(slave), m = users.get(master);
        if (s == null || m == null || s == m || s.master != 0) return false;
        s.master = m.id; s.coins += BONUS_MASTER; m.coins += BONUS_MASTER;
        return true;
    }
    long bonusMaster(long me) { long n = 0; for (User u : users.values()) if (u.master == me && me != 0) n++; return n; }

    // ------------------------------------------------------------------ categories, quotes, challenges
    List<Quote> pool(String code) {
        List<Quote> l = new ArrayList<>();
        if (code == null) return l;
        for (Quote q : quotes) if ((q.cat + "_" + q.lang).equals(code)) l.add(q);
        if (l.isEmpty()) for (Quote q : quotes) if (q.cat.equals(code)) l.add(q);
        return l;
    }
    Cat cat(String code) {
        for (Cat c : cats) if (code != null && (code.equals(c.code) || code.startsWith(c.code + "_"))) return c;
        return null;
    }
    String catName(String code) {
        Cat c = cat(code); if (c == null) return s(code);
        return code.endsWith("_en") ? c.nome + " (EN)" : c.nome;
    }
    List<Object> categorie(Map<String, String> f) {
        String lang = f.get("locale") != null && f.get("locale").startsWith("en") ? "en" : "it";
        List<Object> out = new ArrayList<>();
        for (Cat c : cats) {
            int n = pool(c.code + "_" + lang).size(); if (n == 0) continue;
            out.add(M("sfondo", c.sfondo, "dettaglio", lang.equals("en") ? c.dettEn : c.dettIt, "descrizione", c.nome,
                    "codice", c.code + "_" + lang, "numeroCitazioni", s(n)));
        }
        int from = (int) Math.max(0, num(f.get("position"), 0)), size = (int) Math.max(1, num(f.get("size"), 100));
        return new ArrayList<>(out.subList(Math.min(from, out.size()), Math.min(out.size(), from + size)));
    }
    /** Five quotes of the category, each with three wrong film titles from the same pool. */
    boolean pick(String code, Match m) {
        List<Quote> p = pool(code); if (p.size() < 5) return false;
        List<Quote> l = new ArrayList<>(p); Collections.shuffle(l, rnd);
        m.q = l.subList(0, 5).toArray(new Quote[0]); m.alt = new String[5][];
        for (int i = 0; i < 5; i++) {
            List<String> t = new ArrayList<>(); for (Quote q : p) if (!q.film.equals(m.q[i].film) && !t.contains(q.film)) t.add(q.film);
            Collections.shuffle(t, rnd); m.alt[i] = t.subList(0, 3).toArray(new String[0]);
        }
        return true;
    }
    Match newMatch(int kind, User a, User b, String cat) {
        Match m = new Match(); m.kind = kind; m.a = a.id; m.b = b == null ? 0 : b.id; m.cat = cat; m.created = now();
        m.id = ++seqMatch;
        for (int i = 0; i < 5; i++) m.rid[i] = ++seqRound;
        m.started[0] = true; spend(a);
        matches.put(m.id, m);
        return m;
    }
    User randomOpponent(User a) {
        List<User> l = new ArrayList<>(); for (User o : users.values()) if (o != a && !blocked(a, o)) l.add(o);
        return l.isEmpty() ? null : l.get(rnd.nextInt(l.size()));
    }
    Match creaSfida(long a, long b, String cat) {
        User ua = users.get(a), ub = b > 0 ? users.get(b) : ua == null ? null : randomOpponent(ua);
        if (ua == null || ub == null || ua == ub || blocked(ua, ub)) return null;
        Match probe = new Match(); if (!pick(cat, probe)) return null;
        Match m = newMatch(0, ua, ub, cat); m.q = probe.q; m.alt = probe.alt;
        return m;
    }
    Match creaSingola(long a, String cat, long minimo) {
        User ua = users.get(a); Match probe = new Match();
        if (ua == null || !pick(cat, probe)) return null;
        Match m = newMatch(1, ua, null, cat); m.q = probe.q; m.alt = probe.alt; m.minimo = Math.max(0, Math.min(5000, minimo));
        return m;
    }
    Match creaTorneo(long a, String cat) {
        User ua = users.get(a); if (ua == null || pool(cat).size() < 5) return null;
        Torneo t = null;
        for (Torneo x : tornei.values()) if (x.stato == 0 && x.cat.equals(cat) && x.players.size() < TORNEO_MAX && !x.players.contains(a)) { t = x; break; }
        if (t == null) {
            Match probe = new Match(); pick(cat, probe);
            t = new Torneo(); t.id = ++seqTorneo; t.cat = cat; t.created = now(); t.q = probe.q; t.alt = probe.alt; tornei.put(t.id, t);
        }
        t.players.add(a);
        Match m = newMatch(2, ua, null, cat); m.torneo = t.id; m.q = t.q; m.alt = t.alt;
        return m;
    }
    Match torneoMatch(Torneo t, long user) { for (Match m : matches.values()) if (m.kind == 2 && m.torneo == t.id && m.a == user) return m; return null; }

    /** Header (and rounds) of a challenge as seen by user me. */
    Map<String, Object> dettaglio(Match m, long me, boolean singola) {
        if (m == null) return M("id", 0L, "idAvversario", 0L);
        int i = m.a == me ? 0 : 1, o = 1 - i;
        User opp = m.kind == 0 ? users.get(i == 0 ? m.b : m.a) : null;
        boolean oppPlayed = m.kind == 0 ? m.played[o] : m.kind == 1;
        int[] oppPt = new int[5];
        if (m.kind == 1) for (int k = 0; k < 5; k++) oppPt[k] = (int) (m.minimo / 5 + (k < m.minimo % 5 ? 1 : 0));
        else if (oppPlayed) oppPt = m.pt[o];
        Map<String, Object> r = M("id", m.id, "giocataDaAvversario", oppPlayed ? "S" : "N", "idAvversario", opp == null ? 0L : opp.id,
                "idVincitore", m.winner == null ? 0L : m.winner, "punteggioUtente", m.played[i] ? tot(m.pt[i]) : 0, "punteggioAvversario", tot(oppPt),
                "stato", s(m.stato), "usernameAvversario", opp != null ? opp.username : m.kind == 1 ? "Deiduit" : "Torneo " + m.torneo,
                "avatarAvversario", opp == null ? 1 : opp.avatar, "vincitore", m.winner, "categoria", catName(m.cat),
                "facebookIdAvversario", opp == null ? "" : opp.fbid, "connesso", opp == null ? 0 : opp.connesso,
                "dataInserimento", fmt(m.created), "dataChiusura", m.closed > 0 ? fmt(m.closed) : null);
        List<Object> rounds = new ArrayList<>();
        for (int k = 0; k < 5 && m.q != null; k++) {
            Quote q = m.q[k];
            Map<String, Object> x = M("id", m.rid[k], "codice", q.id, "film", q.id, "rispostaEsatta", q.film, "file", q.file,
                    "alternativa1", m.alt[k][0], "alternativa2", m.alt[k][1], "alternativa3", m.alt[k][2],
                    "punteggio_avversario", oppPt[k], "durata", q.durata);
            if (!singola) x.put("locale", q.lang.equals("en") ? "en_EN" : "it_IT");
            rounds.add(x);
        }
        r.put("rounds", rounds);
        return r;
    }
    long sospesa(long me, long sfidato, String cat) {
        for (Match m : matches.values()) {
            if (m.stato != 0 || cat == null || !cat.equals(m.cat)) continue;
            int i = side(m, me); if (i < 0 || !m.started[i] || m.played[i]) continue;
            boolean ok = sfidato == 0 ? m.kind == 1 : sfidato < 0 ? (m.kind == 2 || (m.kind == 0 && i == 0)) : m.kind == 0 && (i == 0 ? m.b : m.a) == sfidato;
            if (ok) return m.id;
        }
        return 0;
    }
    Object apriSfidato(long id) {
        Match m = matches.get(id);
        if (m == null || m.kind != 0 || m.stato != 0) return M("codice", "001");
        if (!m.started[1]) { m.started[1] = true; User b = users.get(m.b); if (b != null) spend(b); }
        return M("codice", "000");
    }

    /** Stores one player's five round scores and closes what can be closed. Returns that player's situation. */
    Map<String, Object> risultato(long matchId, long user, String punteggio) {
        User u = users.get(user); Match m = matches.get(matchId);
        if (u == null) return M("codice", "001");
        int i = m == null ? -1 : side(m, user);
        if (i >= 0 && m.stato == 0 && !m.played[i]) {
            for (String part : (punteggio == null ? "" : punteggio).split("@")) {
                String[] kv = part.split(";"); if (kv.length != 2) continue;
                long rid = num(kv[0], -1), sc = Math.max(0, Math.min(1000, num(kv[1], 0)));
                for (int k = 0; k < 5; k++) if (m.rid[k] == rid) m.pt[i][k] = (int) sc;
            }
            m.played[i] = true; m.started[i] = true;
            int t = tot(m.pt[i]); u.cuffie += t; u.puntiLivello += t;
            if (m.kind == 1) chiudiSingola(m, u);
            else if (m.kind == 0 && m.played[0] && m.played[1]) chiudi(m);
            else if (m.kind == 2) chiudiTorneo(tornei.get(m.torneo), false);
        }
        regen(u);
        return M("coins", u.coins, "cuffie", u.cuffie, "livello", livello(u), "puntiLivello", u.puntiLivello, "sfideComprate", u.comprate,
                "sfideTodo", u.vite, "puntiClassifica", u.puntiClassifica, "facebookId", u.fbid, "pubblicita", u.pubblicita,
                "viteinfinite", u.viteinfinite, "rivincita", u.rivincita, "giocate", u.giocate, "lastSfida", lastSfida(u), "nextSfida", nextSfida(u));
    }
    /** 1-vs-1: higher total wins (+3 ranking points), a draw gives +1 each; on expiry the only player who played wins. */
    void chiudi(Match m) {
        m.closed = now();
        if (!m.played[0] && !m.played[1]) { m.stato = 2; m.winner = null; return; }
        m.stato = 1;
        int ta = m.played[0] ? tot(m.pt[0]) : -1, tb = m.played[1] ? tot(m.pt[1]) : -1;
        m.winner = ta > tb ? m.a : tb > ta ? m.b : 0L;
        User a = users.get(m.a), b = users.get(m.b);
        if (m.winner == 0) { if (a != null) a.puntiClassifica += 1; if (b != null) b.puntiClassifica += 1; }
        else { User w = users.get(m.winner); if (w != null) w.puntiClassifica += 3; }
    }
    /** Single challenge: beat minimo to win minimo*3/500 points; below it lose 30 minus that (never under 0). */
    void chiudiSingola(Match m, User u) {
        m.stato = 1; m.closed = now();
        long pv = m.minimo * 3 / 500, ps = 30 - pv; int t = tot(m.pt[0]);
        if (t > m.minimo) { m.winner = u.id; u.puntiClassifica += pv; }
        else if (t < m.minimo) { m.winner = -1L; u.puntiClassifica = Math.max(0, u.puntiClassifica - Math.max(0, ps)); }
        else m.winner = 0L;
    }
    /** Closes when every joined player has played and the tournament is full (or, when asked, older than 24 h). */
    long chiudiTorneo(Torneo t, boolean richiesta) {
        if (t == null) return 0;
        if (t.stato == 0) {
            boolean tutti = true; for (long p : t.players) { Match m = torneoMatch(t, p); if (m == null || !m.played[0]) tutti = false; }
            if (tutti && (t.players.size() >= TORNEO_MAX || (richiesta && now() - t.created >= 24 * ORA))) t.stato = 1;
        }
        return t.stato;
    }
    List<Object> infoTorneo(long id) {
        List<Object> out = new ArrayList<>(); Torneo t = tornei.get(id); if (t == null) return out;
        List<long[]> l = new ArrayList<>();
        for (long p : t.players) { Match m = torneoMatch(t, p); l.add(new long[]{p, m != null && m.played[0] ? tot(m.pt[0]) : 0}); }
        l.sort((x, y) -> Long.compare(y[1], x[1]));
        int pos = 0;
        for (long[] r : l) { User u = users.get(r[0]); if (u == null) continue;
            out.add(M("username", u.username, "posizione", s(++pos), "punteggio", s(r[1]), "facebookid", u.fbid, "idutente", s(u.id), "connesso", s(u.connesso))); }
        return out;
    }
    List<Object> listaTornei(long me) {
        List<Object> out = new ArrayList<>(); List<Torneo> l = new ArrayList<>(tornei.values()); Collections.reverse(l);
        for (Torneo t : l) if (t.players.contains(me)) out.add(M("idtorneo", s(t.id), "categoria", catName(t.cat), "stato", s(t.stato)));
        return out;
    }

    /** Open 1-vs-1 challenges past their 72 h are closed. */
    void expire() {
        long t = now();
        for (Match m : matches.values()) if (m.kind == 0 && m.stato == 0 && t - m.created > SCADENZA) chiudi(m);
    }
    List<Match> daGiocare(long me) {
        List<Match> l = new ArrayList<>();
        for (Match m : matches.values()) if (m.kind == 0 && m.stato == 0 && m.b == me && !m.played[1]) l.add(m);
        return l;
    }
    List<Object> sfideRows(long me, int lista) {
        List<Object> out = new ArrayList<>(); User u = users.get(me); if (u == null) return out;
        List<Match> l = new ArrayList<>();
        if (lista == 0) l = daGiocare(me);
        else for (Match m : matches.values()) {
            int i = side(m, me); if (i < 0 || m.kind != 0) continue;
            if (lista == 1 && m.stato == 0 && !m.played[1 - i] && (m.played[i] || i == 0)) l.add(m);
            if (lista == 2 && m.stato != 0) l.add(m);
        }
        if (lista == 2) l.sort((x, y) -> Long.compare(y.closed, x.closed));
        for (Match m : l) {
            int i = side(m, me); User o = users.get(i == 0 ? m.b : m.a); if (o == null) continue;
            long ore = Math.max(0, (m.created + SCADENZA - now() + ORA - 1) / ORA);
            Map<String, Object> r = M("id", s(m.id), "usernameAvversario", o.username, "idAvversario", s(o.id), "sfidante", s(m.a),
                    "stato", s(m.stato), "sfidanteGiocata", m.played[0] ? "S" : "N", "sfidatoGiocata", m.played[1] ? "S" : "N",
                    "avatarAvversario", s(o.avatar), "categoria", catName(m.cat), "cuffieAvversario", s(o.cuffie), "livelloAvversario", s(livello(o)),
                    "isAvversarioAmico", u.amici.contains(o.id) ? "1" : "0", "isAvversarioBloccato", u.bloccati.contains(o.id) ? "1" : "0",
                    "facebookIdAvversario", o.fbid, "connesso", s(o.connesso));
            if (lista < 2) r.put("tempoRestanteSfida", s(ore));
            else {
                r.put("punteggioUtente", m.played[i] ? s(tot(m.pt[i])) : "-1");
                r.put("punteggioAvversario", m.played[1 - i] ? s(tot(m.pt[1 - i])) : "-1");
                User w = m.winner == null || m.winner == 0 ? null : users.get(m.winner);
                r.put("vincitore", m.winner == null ? null : m.winner == 0 ? "0" : w == null ? "?" : w.username);
                r.put("dataChiusura", fmt(m.closed));
                r.put("rivincita", o.rivincita == 1 && !blocked(u, o) ? "1" : "0");
            }
            out.add(r);
        }
        return out;
    }
    List<Object> sfidaSingolaLivelli() {
        List<Object> out = new ArrayList<>(); long[] min = {1000, 2000, 3000, 4000};
        for (int i = 0; i < min.length; i++) out.add(M("intervallo", s(i + 1), "minino", s(min[i])));
        return out;
    }
    List<Object> avatar() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < attori.size(); i++) out.add(M("id", s(i + 1), "avatar", AVATAR_FILE[i], "attore", attori.get(i)));
        return out;
    }
    int durata(String file) { for (Quote q : quotes) if (q.file.equals(file)) return q.durata; return 5000; }

    // ------------------------------------------------------------------ routing (key: path under /srv/ with numeric segments as *)
    synchronized void setVersionCode(int v) { versionCode = v; }
    synchronized int durataFile(String file) { return durata(file); }

    /** Answer for one call, or null when the path is not one the client uses. */
    synchronized Object call(String k, long[] n, Map<String, String> f) {
        expire();
        long x = n.length > 0 ? n[0] : 0, y = n.length > 1 ? n[1] : 0;
        User ux = users.get(x);
        switch (k) {
            case "exec_login.do": return login(f);
            case "exec_login_byfbid.do": return loginFb(f);
            case "check_facebookid.do": return checkFb(f);
            case "exec_register.do": return register(f);
            case "users/recupera_password.do": return recupera(f);
            case "users/*/situazione.do": case "users/*/get_situazione_utente.do": return situazione(ux);
            case "users/*/getNumeroMessaggiNonLetti.do": return unread(x);
            case "users/*/getListaConversazioni.do": return conversazioni(x);
            case "users/eliminaConversazione.do": return eliminaCancellati();
            case "sfide/*/get_lista_amici.do": return amici(x);
            case "users/*/getInfoRicercaUtenteChat.do": return ricerca(x, f.get("testo"), f.get("usernameUtente"));
            case "users/*/classifica.do": return classifica(f, 0);
            case "users/*/classificaCuffie.do": return classifica(f, 1);
            case "users/*/classificaLivelli.do": return classifica(f, 2);
            case "users/*/*/getConversazione.do": return conversazione(x, y);
            case "users/*/*/inviaMessaggio.do": return invia(x, y, f.get("testo"));
            case "users/*/*/updateMessaggio.do": return segnaLetti(x, y);
            case "users/*/*/updateCancellazioneMessaggi.do": return cancellaConversazione(x, y);
            case "users/*/*/aggiungi.do": return amico(x, y, true);
            case "users/*/*/elimina.do": return amico(x, y, false);
            case "users/*/*/blocca.do": return blocco(x, y, true);
            case "users/*/*/sblocca.do": return blocco(x, y, false);
            case "users/*/insert_utente_inviti_fb.do":
                if (ux == null) return M("codice", "001");
                ux.invitiFb++; return M("codice", "000", "inviti", ux.invitiFb);
            case "users/get_lista_parametri.do":
                return List.of(M("codice", "versionCode", "valore", s(versionCode)), M("codice", "sogliaSfideGratis", "valore", s(SOGLIA_GRATIS)),
                        M("codice", "viteMassime", "valore", s(MAX_VITE)), M("codice", "minutiNuovaVita", "valore", s(ORA / 60000)));
            case "users/*/update_registration_id.do":
                if (ux == null) return M("codice", "001");
                if (f.get("registration_id") != null && !f.get("registration_id").isEmpty()) ux.regId = f.get("registration_id");
                if (f.get("device_id") != null && !f.get("device_id").isEmpty()) ux.deviceId = f.get("device_id");
                return M("codice", "000", "registrationId", ux.regId);
            case "users/get_bonus_slave.do": return bonusSlave(num(f.get("id_utente"), 0), num(f.get("id_master"), 0));
            case "users/get_bonus_master.do": return bonusMaster(num(f.get("id_utente"), 0));
            case "users/get_negozio.do": return negozio(f.get("locale"));
            case "users/*/aggiorna_pubblicita.do": if (ux == null) return false; ux.pubblicita = num(f.get("valore"), 0) == 1 ? 1 : 0; return true;
            case "users/*/aggiorna_viteinfinite.do": if (ux == null) return false; ux.viteinfinite = num(f.get("valore"), 0) == 1 ? 1 : 0; return true;
            case "users/*/aggiorna_coins.do": { long d = num(f.get("coins"), 0); return d != 0 && coins(ux, d); }
            case "users/*/insertTransazione.do": return transazione(ux, f);
            case "users/*/obiettivi.do": return obiettivi(x, f.get("locale"));
            case "users/*/get_info.do": return getInfo(ux, "000", "");
            case "users/*/update_info.do": return updateInfo(ux, f);
            case "users/*/*/exec_update_avatar.do":
                if (ux == null || y < 1 || y > AVATAR_FILE.length) return err("001", "Avatar non valido");
                ux.avatar = (int) y; return err("000", "Avatar aggiornato");
            case "users/*/utenti_bloccati.do": return bloccati(x);
            case "users/get_elenco_avatar.do": return avatar();
            case "users/*/aggiorna_rivincita.do": if (ux == null) return false; ux.rivincita = num(f.get("valore"), 1) == 0 ? 0 : 1; return true;
            case "users/*/statistichePersonali.do": return statistichePersonali(x);
            case "users/*/statisticheAvversari.do": return statisticheAvversari(x);
            case "sfide/*/*/loadRisultato.do": case "sfide/*/*/loadRisultatoSingola.do": return risultato(x, y, f.get("punteggio"));
            case "sfide/*/*/crea_sfida.do": { Match m = creaSfida(x, y, f.get("categoria")); return m == null ? M("id", 0L) : dettaglio(m, x, false); }
            case "sfide/*/*/crea_sfida_torneo.do": { Match m = creaTorneo(x, f.get("categoria")); return m == null ? M("id", 0L) : dettaglio(m, x, false); }
            case "sfide/*/*/crea_sfida_singola.do": { Match m = creaSingola(x, f.get("categoria"), num(f.get("punteggioSfidato"), 1000)); return m == null ? 0L : m.id; }
            case "sfide/*/*/dettaglio.do": { Match m = matches.get(x); return dettaglio(m == null || side(m, y) < 0 ? null : m, y, false); }
            case "sfide/*/*/dettaglio_singola.do": { Match m = matches.get(x); return dettaglio(m == null || side(m, y) < 0 ? null : m, y, true); }
            case "sfide/*/dagiocare.do": return sfideRows(x, 0);
            case "sfide/*/proposte.do": return sfideRows(x, 1);
            case "sfide/*/chiuse.do": return sfideRows(x, 2);
            case "sfide/*/check_sfida_sospesa.do": return sospesa(x, num(f.get("idSfidato"), -1), f.get("categoria"));
            case "sfide/*/aggiorna_dati_sfidato.do": return apriSfidato(x);
            case "sfide/*/get_sfida_singola.do": return sfidaSingolaLivelli();
            case "sfide/get_lista_torneo.do": return listaTornei(num(f.get("idutente"), 0));
            case "sfide/get_info_torneo.do": return infoTorneo(num(f.get("idtorneo"), 0));
            case "sfide/chiudi_torneo.do": return chiudiTorneo(tornei.get(num(f.get("idtorneo"), 0)), true);
            case "sfide/*/avversariRandom.do": return avversariRandom(x);
            case "sfide/*/avversariByAmici.do": return amici(x);
            case "sfide/*/avversariRecenti.do": return avversariRecenti(x);
            case "sfide/*/elenco_categorie.do": return categorie(f);
            default: return null;
        }
    }
}
