/*
 * Wraps the game server's challenge and tournament endpoints. Each public method builds a URL from
 * DaGame.urlServer plus "sfide/" and posts form parameters through the shared JSONParser. The
 * reply becomes a SfidaDTO, a list of string maps, or a raw long. The TAG_ constants are both the
 * JSON keys read from replies and the map keys callers use to read rows back, so changing one
 * affects both sides. Apart from the parser the methods keep no state and need no call order,
 * reading the current user and points from DaGame statics; network and encoding exceptions from
 * the parser propagate to the caller, while JSON errors are printed and a partly filled result is
 * returned.
 */
package com.nornero.deiduit.controllers;

import com.nornero.deiduit.model.DaGame;
import com.nornero.deiduit.model.RoundDTO;
import com.nornero.deiduit.model.SfidaDTO;
import com.nornero.deiduit.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SfidaController {

	/**
	 * JSON keys shared by the parsing code and by callers reading the HashMap rows. They are
	 * public and not final, so reassigning one changes both which server field is read and which
	 * map key each row uses from then on.
	 */
	public static String TAG_AVATAR_AVVERSARIO = "avatarAvversario";
	public static String TAG_AVVERSARIO_AMICO = "isAvversarioAmico";
	public static String TAG_AVVERSARIO_BLOCCATO = "isAvversarioBloccato";
	public static String TAG_CATEGORIA = "categoria";
	public static String TAG_CONNESSO = "connesso";
	public static String TAG_CUFFIE_AVVERSARIO = "cuffieAvversario";
	public static String TAG_DATA_CHIUSURA = "dataChiusura";
	public static String TAG_DATA_INSERIMENTO = "dataInserimento";
	public static String TAG_FACEBOOKID = "facebookid";
	public static String TAG_FBID_AVVERSARIO = "facebookIdAvversario";
	public static String TAG_GIOCATA_AVVERSARIO = "giocataDaAvversario";
	public static String TAG_ID = "id";
	public static String TAG_IDTORNEO = "idtorneo";
	public static String TAG_IDUTENTE = "idutente";
	public static String TAG_ID_AVVERSARIO = "idAvversario";
	public static String TAG_ID_VINCITORE = "idVincitore";
	public static String TAG_INTERVALLO = "intervallo";
	public static String TAG_LIVELLO_AVVERSARIO = "livelloAvversario";
	/**
	 * Holds the literal key "minino". getSfidaSingola reads the server field with exactly this
	 * spelling and stores the value under it, so callers must look rows up through this constant.
	 */
	public static String TAG_MINIMO = "minino";
	public static String TAG_POSIZIONE = "posizione";
	public static String TAG_PUNTEGGIO = "punteggio";
	public static String TAG_PUNTEGGIO_AVVERSARIO = "punteggioAvversario";
	public static String TAG_PUNTEGGIO_UTENTE = "punteggioUtente";
	public static String TAG_RIVINCITA = "rivincita";
	public static String TAG_ROUNDS = "rounds";
	public static String TAG_SFIDANTE = "sfidante";
	public static String TAG_SFIDANTE_GIOCATA = "sfidanteGiocata";
	public static String TAG_SFIDATO_GIOCATA = "sfidatoGiocata";
	/**
	 * TAG_STATO and TAG_STATO_SFIDA carry the same key "stato". Tournament rows use the first and
	 * challenge parsing the second, but both read the same field.
	 */
	public static String TAG_STATO = "stato";
	public static String TAG_STATO_SFIDA = "stato";
	public static String TAG_TEMPO_RIMASTO_SFIDA = "tempoRestanteSfida";
	public static String TAG_USERNAME = "username";
	public static String TAG_USERNAME_AVVERSARIO = "usernameAvversario";
	public static String TAG_VINCITORE = "vincitore";

	/**
	 * One parser per controller instance, used by every request in this class. Which of its three
	 * methods is called decides whether a JSONObject, a JSONArray or a long comes back.
	 */
	private JSONParser jsonParser = new JSONParser();

	/**
	 * Creates a challenge between the two given users and returns the server's description of it
	 * as a SfidaDTO.
	 */
	public SfidaDTO creaSfida(Long primoId, Long secondoId, String categoria,
			Long punteggio) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {

		SfidaDTO sfida = new SfidaDTO();

		// String.concat adds no separator, so DaGame.urlServer must already end with one. For
		// primoId 5 and secondoId 9 the result is urlServer + "sfide/5/9/crea_sfida.do". A null id
		// throws NullPointerException here, before any request is sent.
		String url = DaGame.urlServer.concat("sfide/")
				.concat(primoId.toString()).concat("/")
				.concat(secondoId.toString()).concat("/crea_sfida.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("categoria", categoria));
		// The acting user comes from the global DaGame.userid, not from the method arguments, so
		// that global must hold the right user before this call.
		params.add(new BasicNameValuePair("idUtente", String
				.valueOf(DaGame.userid)));

		// Network failures leave the method at once as the declared exceptions. If this call
		// instead returns null, the first json access below throws NullPointerException, which the
		// JSONException handler does not catch.
		JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);

		try {

			// The id is mandatory: getLong throws JSONException when it is missing or not numeric,
			// and the jump to the handler skips every optional field below.
			sfida.setId(json.getLong(TAG_ID));
			// Each optional field is copied only when its key is present and not JSON null, so
			// absent values leave the DTO's own defaults instead of aborting the parse. A value of
			// the wrong type still throws, stopping the copy at that field and keeping the fields
			// already set.
			if (json.has(TAG_GIOCATA_AVVERSARIO)
					&& !json.isNull(TAG_GIOCATA_AVVERSARIO)) {
				sfida.setGiocataAvversario(json
						.getString(TAG_GIOCATA_AVVERSARIO));
			}
			if (json.has(TAG_ID_AVVERSARIO) && !json.isNull(TAG_ID_AVVERSARIO)) {
				sfida.setIdAvversario(json.getLong(TAG_ID_AVVERSARIO));
			}
			if (json.has(TAG_ID_VINCITORE) && !json.isNull(TAG_ID_VINCITORE)) {
				sfida.setIdVincitore(json.getLong(TAG_ID_VINCITORE));
			}
			if (json.has(TAG_PUNTEGGIO_UTENTE)
					&& !json.isNull(TAG_PUNTEGGIO_UTENTE)) {
				sfida.setPunteggioUtente(json.getInt(TAG_PUNTEGGIO_UTENTE));
			}
			if (json.has(TAG_PUNTEGGIO_AVVERSARIO)
					&& !json.isNull(TAG_PUNTEGGIO_AVVERSARIO)) {
				sfida.setPunteggioAvversario(json
						.getInt(TAG_PUNTEGGIO_AVVERSARIO));
			}
			if (json.has(TAG_STATO_SFIDA) && !json.isNull(TAG_STATO_SFIDA)) {
				sfida.setStato(json.getString(TAG_STATO_SFIDA));
			}
			if (json.has(TAG_USERNAME_AVVERSARIO)
					&& !json.isNull(TAG_USERNAME_AVVERSARIO)) {
				sfida.setUsernameAvversario(json
						.getString(TAG_USERNAME_AVVERSARIO));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_VINCITORE) && !json.isNull(TAG_VINCITORE)) {
				sfida.setVincitore(json.getLong(TAG_VINCITORE));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_CATEGORIA) && !json.isNull(TAG_CATEGORIA)) {
				sfida.setCategoria(json.getString(TAG_CATEGORIA));
			}
			if (json.has(TAG_FBID_AVVERSARIO)
					&& !json.isNull(TAG_FBID_AVVERSARIO)) {
				sfida.setFacebookIdAvversario(json
						.getString(TAG_FBID_AVVERSARIO));
			}
			if (json.has(TAG_CONNESSO) && !json.isNull(TAG_CONNESSO)) {
				sfida.setConnesso(json.getInt(TAG_CONNESSO));
			}
		} catch (JSONException e) {
			// Parse errors are only printed. The method still returns the DTO, holding the fields
			// copied before the failing one.
			e.printStackTrace();
		}

		return sfida;

	}

	/**
	 * Sends the same two parameters as creaSfida, but to crea_sfida_torneo.do. The reply is parsed
	 * the same way, with the same partial-result behaviour on JSON errors.
	 */
	public SfidaDTO creaSfidaTorneo(Long primoId, Long secondoId,
			String categoria, Long punteggio)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		SfidaDTO sfida = new SfidaDTO();

		// Same path layout as creaSfida: first id, then second id, then the endpoint name, with
		// the base URL expected to end in a separator.
		String url = DaGame.urlServer.concat("sfide/")
				.concat(primoId.toString()).concat("/")
				.concat(secondoId.toString()).concat("/crea_sfida_torneo.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("categoria", categoria));
		params.add(new BasicNameValuePair("idUtente", String
				.valueOf(DaGame.userid)));

		JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);

		try {

			sfida.setId(json.getLong(TAG_ID));
			if (json.has(TAG_GIOCATA_AVVERSARIO)
					&& !json.isNull(TAG_GIOCATA_AVVERSARIO)) {
				sfida.setGiocataAvversario(json
						.getString(TAG_GIOCATA_AVVERSARIO));
			}
			if (json.has(TAG_ID_AVVERSARIO) && !json.isNull(TAG_ID_AVVERSARIO)) {
				sfida.setIdAvversario(json.getLong(TAG_ID_AVVERSARIO));
			}
			if (json.has(TAG_ID_VINCITORE) && !json.isNull(TAG_ID_VINCITORE)) {
				sfida.setIdVincitore(json.getLong(TAG_ID_VINCITORE));
			}
			if (json.has(TAG_PUNTEGGIO_UTENTE)
					&& !json.isNull(TAG_PUNTEGGIO_UTENTE)) {
				sfida.setPunteggioUtente(json.getInt(TAG_PUNTEGGIO_UTENTE));
			}
			if (json.has(TAG_PUNTEGGIO_AVVERSARIO)
					&& !json.isNull(TAG_PUNTEGGIO_AVVERSARIO)) {
				sfida.setPunteggioAvversario(json
						.getInt(TAG_PUNTEGGIO_AVVERSARIO));
			}
			if (json.has(TAG_STATO_SFIDA) && !json.isNull(TAG_STATO_SFIDA)) {
				sfida.setStato(json.getString(TAG_STATO_SFIDA));
			}
			if (json.has(TAG_USERNAME_AVVERSARIO)
					&& !json.isNull(TAG_USERNAME_AVVERSARIO)) {
				sfida.setUsernameAvversario(json
						.getString(TAG_USERNAME_AVVERSARIO));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_VINCITORE) && !json.isNull(TAG_VINCITORE)) {
				sfida.setVincitore(json.getLong(TAG_VINCITORE));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_CATEGORIA) && !json.isNull(TAG_CATEGORIA)) {
				sfida.setCategoria(json.getString(TAG_CATEGORIA));
			}
			if (json.has(TAG_FBID_AVVERSARIO)
					&& !json.isNull(TAG_FBID_AVVERSARIO)) {
				sfida.setFacebookIdAvversario(json
						.getString(TAG_FBID_AVVERSARIO));
			}
			if (json.has(TAG_CONNESSO) && !json.isNull(TAG_CONNESSO)) {
				sfida.setConnesso(json.getInt(TAG_CONNESSO));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sfida;

	}

	/**
	 * Creates a single-player challenge and returns the long the parser extracts from the reply,
	 * without building a DTO. Unlike creaSfida it sends no idUtente; the caller's punteggio and
	 * the global DaGame.puntiVit go along with the category.
	 */
	public Long creaSfidaSingola(Long idutente1, Long idutente2,
			String categoria, Long punteggio)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/")
				.concat(idutente1.toString()).concat("/")
				.concat(idutente2.toString()).concat("/crea_sfida_singola.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("categoria", categoria));
		// String.valueOf(Object) turns a null Long into the text "null", so a missing score is
		// sent as that text rather than failing here.
		params.add(new BasicNameValuePair("punteggioSfidato", String
				.valueOf(punteggio)));
		// DaGame.puntiVit is read at call time, so the value sent is whatever the global holds at
		// that moment.
		params.add(new BasicNameValuePair("puntiVit", String
				.valueOf(DaGame.puntiVit)));

		return jsonParser.makeHttpRequestForLong(url, "POST", params);

	}

	/**
	 * Loads the full challenge, including its rounds, as seen by one user. The argument order
	 * differs from the URL: idSfida comes first here, but the path puts idUtente first.
	 */
	public SfidaDTO getDettaglioSfida(Long idSfida, Long idUtente)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		SfidaDTO sfida = new SfidaDTO();

		// For idSfida 42 and idUtente 7 the path ends in "sfide/7/42/dettaglio.do". Both ids
		// travel in the path, which is why the parameter list stays empty.
		String url = DaGame.urlServer.concat("sfide/")
				.concat(idUtente.toString()).concat("/")
				.concat(idSfida.toString()).concat("/dettaglio.do");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
		try {
			// Dates are parsed as day-only values. DateFormat.parse(String) need not consume the
			// whole text, so anything after the yyyy-MM-dd part is ignored. The result is midnight
			// in the default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			sfida.setId(json.getLong(TAG_ID));
			if (json.has(TAG_GIOCATA_AVVERSARIO)
					&& !json.isNull(TAG_GIOCATA_AVVERSARIO)) {
				sfida.setGiocataAvversario(json
						.getString(TAG_GIOCATA_AVVERSARIO));
			}
			if (json.has(TAG_ID_AVVERSARIO) && !json.isNull(TAG_ID_AVVERSARIO)) {
				sfida.setIdAvversario(json.getLong(TAG_ID_AVVERSARIO));
			}
			if (json.has(TAG_ID_VINCITORE) && !json.isNull(TAG_ID_VINCITORE)) {
				sfida.setIdVincitore(json.getLong(TAG_ID_VINCITORE));
			}
			if (json.has(TAG_PUNTEGGIO_UTENTE)
					&& !json.isNull(TAG_PUNTEGGIO_UTENTE)) {
				sfida.setPunteggioUtente(json.getInt(TAG_PUNTEGGIO_UTENTE));
			}
			if (json.has(TAG_PUNTEGGIO_AVVERSARIO)
					&& !json.isNull(TAG_PUNTEGGIO_AVVERSARIO)) {
				sfida.setPunteggioAvversario(json
						.getInt(TAG_PUNTEGGIO_AVVERSARIO));
			}
			if (json.has(TAG_STATO_SFIDA) && !json.isNull(TAG_STATO_SFIDA)) {
				sfida.setStato(json.getString(TAG_STATO_SFIDA));
			}
			if (json.has(TAG_USERNAME_AVVERSARIO)
					&& !json.isNull(TAG_USERNAME_AVVERSARIO)) {
				sfida.setUsernameAvversario(json
						.getString(TAG_USERNAME_AVVERSARIO));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_VINCITORE) && !json.isNull(TAG_VINCITORE)) {
				sfida.setVincitore(json.getLong(TAG_VINCITORE));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_CATEGORIA) && !json.isNull(TAG_CATEGORIA)) {
				sfida.setCategoria(json.getString(TAG_CATEGORIA));
			}
			if (json.has(TAG_FBID_AVVERSARIO)
					&& !json.isNull(TAG_FBID_AVVERSARIO)) {
				sfida.setFacebookIdAvversario(json
						.getString(TAG_FBID_AVVERSARIO));
			}
			if (json.has(TAG_CONNESSO) && !json.isNull(TAG_CONNESSO)) {
				sfida.setConnesso(json.getInt(TAG_CONNESSO));
			}

			// Date parsing has its own handler, so a malformed date is printed while the rounds
			// below are still read. A failure on dataChiusura also skips dataInserimento, since
			// both sit in the same try.
			try {
				if (json.has(TAG_DATA_CHIUSURA)
						&& !json.isNull(TAG_DATA_CHIUSURA)) {
					sfida.setDataChiusura(dateFormat.parse(json
							.getString(TAG_DATA_CHIUSURA)));
				}
				if (json.has(TAG_DATA_INSERIMENTO)
						&& !json.isNull(TAG_DATA_INSERIMENTO)) {
					sfida.setDataInserimento(dateFormat.parse(json
							.getString(TAG_DATA_INSERIMENTO)));
				}
			} catch (ParseException e) {
				// Only the dates are lost here; the fields already set and the rounds that follow
				// are unaffected.
				e.printStackTrace();
			}
			// The rounds key is required. If it is missing, getJSONArray throws and the outer
			// handler returns the DTO without any rounds filled in.
			JSONArray rounds = json.getJSONArray(TAG_ROUNDS);
			for (int i = 0; i < rounds.length(); i++) {
				// Each element must be a JSON object. Any other value throws ClassCastException,
				// which no handler in this method catches.
				JSONObject t = (JSONObject) rounds.get(i);

				RoundDTO round = new RoundDTO();

				// Every round key is read without a presence check. A missing or mistyped one
				// throws JSONException and ends the loop, with rounds 0 to i-1 already stored.
				round.setId(t.getLong("id"));
				round.setCodice(t.getLong("codice"));
				round.setFilm(t.getLong("film"));
				round.setRispostaEsatta(t.getString("rispostaEsatta"));
				round.setFile(t.getString("file"));
				round.setAlternativa1(t.getString("alternativa1"));
				round.setAlternativa2(t.getString("alternativa2"));
				round.setAlternativa3(t.getString("alternativa3"));
				round.setPunteggioAvversario(t.getLong("punteggio_avversario"));
				round.setDurata(t.getInt("durata"));
				round.setLocale(t.getString("locale"));
				// Writes into the array SfidaDTO already holds, which must exist and have at least
				// rounds.length slots; otherwise an uncaught runtime exception leaves this method.
				// With three rounds in the reply, only slots 0, 1 and 2 are written, and any
				// further slots keep what SfidaDTO put there.
				sfida.getRounds()[i] = round;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sfida;

	}

	/**
	 * Same request shape and parsing as getDettaglioSfida, against dettaglio_singola.do, again
	 * with idUtente first in the path. Its rounds are read without the locale key.
	 */
	public SfidaDTO getDettaglioSfidaSingola(Long idSfida, Long idUtente)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		SfidaDTO sfida = new SfidaDTO();

		String url = DaGame.urlServer.concat("sfide/")
				.concat(idUtente.toString()).concat("/")
				.concat(idSfida.toString())
				.concat("/dettaglio_singola.do");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			sfida.setId(json.getLong(TAG_ID));
			if (json.has(TAG_GIOCATA_AVVERSARIO)
					&& !json.isNull(TAG_GIOCATA_AVVERSARIO)) {
				sfida.setGiocataAvversario(json
						.getString(TAG_GIOCATA_AVVERSARIO));
			}
			if (json.has(TAG_ID_AVVERSARIO) && !json.isNull(TAG_ID_AVVERSARIO)) {
				sfida.setIdAvversario(json.getLong(TAG_ID_AVVERSARIO));
			}
			if (json.has(TAG_ID_VINCITORE) && !json.isNull(TAG_ID_VINCITORE)) {
				sfida.setIdVincitore(json.getLong(TAG_ID_VINCITORE));
			}
			if (json.has(TAG_PUNTEGGIO_UTENTE)
					&& !json.isNull(TAG_PUNTEGGIO_UTENTE)) {
				sfida.setPunteggioUtente(json.getInt(TAG_PUNTEGGIO_UTENTE));
			}
			if (json.has(TAG_PUNTEGGIO_AVVERSARIO)
					&& !json.isNull(TAG_PUNTEGGIO_AVVERSARIO)) {
				sfida.setPunteggioAvversario(json
						.getInt(TAG_PUNTEGGIO_AVVERSARIO));
			}
			if (json.has(TAG_STATO_SFIDA) && !json.isNull(TAG_STATO_SFIDA)) {
				sfida.setStato(json.getString(TAG_STATO_SFIDA));
			}
			if (json.has(TAG_USERNAME_AVVERSARIO)
					&& !json.isNull(TAG_USERNAME_AVVERSARIO)) {
				sfida.setUsernameAvversario(json
						.getString(TAG_USERNAME_AVVERSARIO));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_VINCITORE) && !json.isNull(TAG_VINCITORE)) {
				sfida.setVincitore(json.getLong(TAG_VINCITORE));
			}
			if (json.has(TAG_AVATAR_AVVERSARIO)
					&& !json.isNull(TAG_AVATAR_AVVERSARIO)) {
				sfida.setAvatarAvversario(json.getInt(TAG_AVATAR_AVVERSARIO));
			}
			if (json.has(TAG_CATEGORIA) && !json.isNull(TAG_CATEGORIA)) {
				sfida.setCategoria(json.getString(TAG_CATEGORIA));
			}
			if (json.has(TAG_FBID_AVVERSARIO)
					&& !json.isNull(TAG_FBID_AVVERSARIO)) {
				sfida.setFacebookIdAvversario(json
						.getString(TAG_FBID_AVVERSARIO));
			}
			if (json.has(TAG_CONNESSO) && !json.isNull(TAG_CONNESSO)) {
				sfida.setConnesso(json.getInt(TAG_CONNESSO));
			}

			try {
				if (json.has(TAG_DATA_CHIUSURA)
						&& !json.isNull(TAG_DATA_CHIUSURA)) {
					sfida.setDataChiusura(dateFormat.parse(json
							.getString(TAG_DATA_CHIUSURA)));
				}
				if (json.has(TAG_DATA_INSERIMENTO)
						&& !json.isNull(TAG_DATA_INSERIMENTO)) {
					sfida.setDataInserimento(dateFormat.parse(json
							.getString(TAG_DATA_INSERIMENTO)));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			JSONArray rounds = json.getJSONArray(TAG_ROUNDS);
			for (int i = 0; i < rounds.length(); i++) {
				JSONObject t = (JSONObject) rounds.get(i);

				RoundDTO round = new RoundDTO();

				round.setId(t.getLong("id"));
				round.setCodice(t.getLong("codice"));
				round.setFilm(t.getLong("film"));
				round.setRispostaEsatta(t.getString("rispostaEsatta"));
				round.setFile(t.getString("file"));
				round.setAlternativa1(t.getString("alternativa1"));
				round.setAlternativa2(t.getString("alternativa2"));
				round.setAlternativa3(t.getString("alternativa3"));
				round.setPunteggioAvversario(t.getLong("punteggio_avversario"));
				// No locale is read here, so each RoundDTO keeps its own default for that field.
				round.setDurata(t.getInt("durata"));

				sfida.getRounds()[i] = round;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sfida;

	}

	/**
	 * Lists the challenges returned by dagiocare.do for the user. Each server element becomes one
	 * HashMap keyed by the TAG_ constants with every value stored as a String;
	 * getElencoSfideProposte and getElencoSfideChiuse build their rows the same way.
	 */
	public ArrayList<HashMap<String, String>> getElencoSfideDaGiocare(Long idUtente)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/")
				.concat(idUtente.toString()).concat("/dagiocare.do");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		// The reply is taken as a top-level JSONArray; each element becomes at most one row.
		JSONArray jsonArray = jsonParser
				.makeHttpRequestForArray(url, "POST", params);
		// A null array yields the same empty list as an empty reply.
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {

				// The try sits inside the loop, so a bad element is printed and skipped while the
				// rest are still added. The returned list can therefore be shorter than the reply.
				try {

					JSONObject t;
					// A non-object element throws ClassCastException, which this JSONException
					// handler does not catch, so it ends the whole method.
					t = (JSONObject) jsonArray.get(i);

					HashMap<String, String> row = new HashMap<String, String>();

					// All sixteen keys are required. result.add is reached only after every put,
					// so one missing key drops the entire row rather than leaving a partial map.
					row.put(SfidaController.TAG_ID,
							t.getString(SfidaController.TAG_ID));
					row.put(SfidaController.TAG_USERNAME_AVVERSARIO,
							t.getString(SfidaController.TAG_USERNAME_AVVERSARIO));
					row.put(SfidaController.TAG_ID_AVVERSARIO,
							t.getString(SfidaController.TAG_ID_AVVERSARIO));
					row.put(SfidaController.TAG_SFIDANTE,
							t.getString(SfidaController.TAG_SFIDANTE));
					row.put(SfidaController.TAG_STATO_SFIDA,
							t.getString(SfidaController.TAG_STATO_SFIDA));
					row.put(SfidaController.TAG_SFIDANTE_GIOCATA,
							t.getString(SfidaController.TAG_SFIDANTE_GIOCATA));
					row.put(SfidaController.TAG_SFIDATO_GIOCATA,
							t.getString(SfidaController.TAG_SFIDATO_GIOCATA));
					row.put(SfidaController.TAG_AVATAR_AVVERSARIO,
							t.getString(SfidaController.TAG_AVATAR_AVVERSARIO));
					row.put(SfidaController.TAG_CATEGORIA,
							t.getString(SfidaController.TAG_CATEGORIA));
					row.put(SfidaController.TAG_CUFFIE_AVVERSARIO,
							t.getString(SfidaController.TAG_CUFFIE_AVVERSARIO));
					row.put(SfidaController.TAG_LIVELLO_AVVERSARIO,
							t.getString(SfidaController.TAG_LIVELLO_AVVERSARIO));
					row.put(SfidaController.TAG_AVVERSARIO_AMICO,
							t.getString(SfidaController.TAG_AVVERSARIO_AMICO));
					row.put(SfidaController.TAG_AVVERSARIO_BLOCCATO,
							t.getString(SfidaController.TAG_AVVERSARIO_BLOCCATO));
					row.put(SfidaController.TAG_TEMPO_RIMASTO_SFIDA,
							t.getString(SfidaController.TAG_TEMPO_RIMASTO_SFIDA));
					row.put(SfidaController.TAG_FBID_AVVERSARIO,
							t.getString(SfidaController.TAG_FBID_AVVERSARIO));
					row.put(SfidaController.TAG_CONNESSO,
							t.getString(SfidaController.TAG_CONNESSO));

					result.add(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return result;

	}

	/**
	 * Lists the challenges returned by proposte.do. Rows carry the same sixteen keys as
	 * getElencoSfideDaGiocare and follow the same rules for null replies and skipped elements.
	 */
	public ArrayList<HashMap<String, String>> getElencoSfideProposte(Long idUtente)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/")
				.concat(idUtente.toString()).concat("/proposte.do");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		JSONArray jsonArray = jsonParser
				.makeHttpRequestForArray(url, "POST", params);
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {

				try {

					JSONObject t;
					t = (JSONObject) jsonArray.get(i);

					HashMap<String, String> row = new HashMap<String, String>();

					row.put(SfidaController.TAG_ID,
							t.getString(SfidaController.TAG_ID));
					row.put(SfidaController.TAG_USERNAME_AVVERSARIO,
							t.getString(SfidaController.TAG_USERNAME_AVVERSARIO));
					row.put(SfidaController.TAG_ID_AVVERSARIO,
							t.getString(SfidaController.TAG_ID_AVVERSARIO));
					row.put(SfidaController.TAG_SFIDANTE,
							t.getString(SfidaController.TAG_SFIDANTE));
					row.put(SfidaController.TAG_STATO_SFIDA,
							t.getString(SfidaController.TAG_STATO_SFIDA));
					row.put(SfidaController.TAG_SFIDANTE_GIOCATA,
							t.getString(SfidaController.TAG_SFIDANTE_GIOCATA));
					row.put(SfidaController.TAG_SFIDATO_GIOCATA,
							t.getString(SfidaController.TAG_SFIDATO_GIOCATA));
					row.put(SfidaController.TAG_AVATAR_AVVERSARIO,
							t.getString(SfidaController.TAG_AVATAR_AVVERSARIO));
					row.put(SfidaController.TAG_CATEGORIA,
							t.getString(SfidaController.TAG_CATEGORIA));
					row.put(SfidaController.TAG_CUFFIE_AVVERSARIO,
							t.getString(SfidaController.TAG_CUFFIE_AVVERSARIO));
					row.put(SfidaController.TAG_LIVELLO_AVVERSARIO,
							t.getString(SfidaController.TAG_LIVELLO_AVVERSARIO));
					row.put(SfidaController.TAG_AVVERSARIO_AMICO,
							t.getString(SfidaController.TAG_AVVERSARIO_AMICO));
					row.put(SfidaController.TAG_AVVERSARIO_BLOCCATO,
							t.getString(SfidaController.TAG_AVVERSARIO_BLOCCATO));
					row.put(SfidaController.TAG_TEMPO_RIMASTO_SFIDA,
							t.getString(SfidaController.TAG_TEMPO_RIMASTO_SFIDA));
					row.put(SfidaController.TAG_FBID_AVVERSARIO,
							t.getString(SfidaController.TAG_FBID_AVVERSARIO));
					row.put(SfidaController.TAG_CONNESSO,
							t.getString(SfidaController.TAG_CONNESSO));

					result.add(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return result;

	}

	/**
	 * Lists the challenges returned by chiuse.do. Besides the shared keys, each row adds both
	 * scores, vincitore, dataChiusura and rivincita, but has no tempoRestanteSfida entry.
	 */
	public ArrayList<HashMap<String, String>> getElencoSfideChiuse(Long idUtente)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/")
				.concat(idUtente.toString()).concat("/chiuse.do");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		JSONArray jsonArray = jsonParser
				.makeHttpRequestForArray(url, "POST", params);
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {

				try {

					JSONObject t;
					t = (JSONObject) jsonArray.get(i);

					HashMap<String, String> row = new HashMap<String, String>();

					row.put(SfidaController.TAG_ID,
							t.getString(SfidaController.TAG_ID));
					row.put(SfidaController.TAG_USERNAME_AVVERSARIO,
							t.getString(SfidaController.TAG_USERNAME_AVVERSARIO));
					row.put(SfidaController.TAG_ID_AVVERSARIO,
							t.getString(SfidaController.TAG_ID_AVVERSARIO));
					row.put(SfidaController.TAG_SFIDANTE,
							t.getString(SfidaController.TAG_SFIDANTE));
					row.put(SfidaController.TAG_STATO_SFIDA,
							t.getString(SfidaController.TAG_STATO_SFIDA));
					row.put(SfidaController.TAG_SFIDANTE_GIOCATA,
							t.getString(SfidaController.TAG_SFIDANTE_GIOCATA));
					row.put(SfidaController.TAG_SFIDATO_GIOCATA,
							t.getString(SfidaController.TAG_SFIDATO_GIOCATA));
					row.put(SfidaController.TAG_PUNTEGGIO_UTENTE,
							t.getString(SfidaController.TAG_PUNTEGGIO_UTENTE));
					row.put(SfidaController.TAG_PUNTEGGIO_AVVERSARIO,
							t.getString(SfidaController.TAG_PUNTEGGIO_AVVERSARIO));
					row.put(SfidaController.TAG_AVATAR_AVVERSARIO,
							t.getString(SfidaController.TAG_AVATAR_AVVERSARIO));
					row.put(SfidaController.TAG_CATEGORIA,
							t.getString(SfidaController.TAG_CATEGORIA));
					row.put(SfidaController.TAG_CUFFIE_AVVERSARIO,
							t.getString(SfidaController.TAG_CUFFIE_AVVERSARIO));
					row.put(SfidaController.TAG_LIVELLO_AVVERSARIO,
							t.getString(SfidaController.TAG_LIVELLO_AVVERSARIO));
					row.put(SfidaController.TAG_AVVERSARIO_AMICO,
							t.getString(SfidaController.TAG_AVVERSARIO_AMICO));
					row.put(SfidaController.TAG_AVVERSARIO_BLOCCATO,
							t.getString(SfidaController.TAG_AVVERSARIO_BLOCCATO));
					row.put(SfidaController.TAG_VINCITORE,
							t.getString(SfidaController.TAG_VINCITORE));
					// The closing date stays the server's raw string here, unlike the detail
					// methods, which parse it into a Date.
					row.put(SfidaController.TAG_DATA_CHIUSURA,
							t.getString(SfidaController.TAG_DATA_CHIUSURA));
					row.put(SfidaController.TAG_FBID_AVVERSARIO,
							t.getString(SfidaController.TAG_FBID_AVVERSARIO));
					row.put(SfidaController.TAG_RIVINCITA,
							t.getString(SfidaController.TAG_RIVINCITA));
					row.put(SfidaController.TAG_CONNESSO,
							t.getString(SfidaController.TAG_CONNESSO));

					result.add(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return result;

	}

	/**
	 * Posts the user in the path and the challenged id and category in the body to
	 * check_sfida_sospesa.do. It returns the long the parser extracts and leaves its meaning to
	 * the caller.
	 */
	public long checkSfidaSospesa(Long idUtente, Long idSfidato,
			String categoria) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException,
			ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/").concat(idUtente.toString())
				.concat("/check_sfida_sospesa.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("idSfidato", String.valueOf(idSfidato)));
		params.add(new BasicNameValuePair("categoria", categoria));

		// The result comes straight from the parser with no check, so any special values it uses
		// reach the caller unchanged.
		return jsonParser.makeHttpRequestForLong(url, "POST", params);

	}

	/**
	 * Posts to aggiorna_dati_sfidato.do and discards the reply. codice is sent twice, in the path
	 * and again as a form parameter.
	 */
	public void aggiornaDatiSfidato(Long codice)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/").concat(codice.toString())
				.concat("/aggiorna_dati_sfidato.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("codice", String.valueOf(codice)));
		// These three parameters carry null values; how a null is written into the form body is
		// decided by the parser and the HTTP library.
		params.add(new BasicNameValuePair("punteggio", null));
		params.add(new BasicNameValuePair("rankingCategoria", null));
		params.add(new BasicNameValuePair("rankingAll", null));

		// No JSON field is read, so only the declared network exceptions tell the caller anything
		// about the outcome.
		jsonParser.makeHttpRequest(url, "POST", params);

	}

	/**
	 * Reads rows holding the intervallo value and the minino key from get_sfida_singola.do, each
	 * as a String. codice appears only in the path, so the body is empty.
	 */
	public ArrayList<HashMap<String, String>> getSfidaSingola(Long codice)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		String url = DaGame.urlServer.concat("sfide/").concat(codice.toString())
				.concat("/get_sfida_singola.do");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		JSONArray jsonArray = jsonParser
				.makeHttpRequestForArray(url, "POST", params);
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {

				try {

					JSONObject t;
					t = (JSONObject) jsonArray.get(i);

					HashMap<String, String> row = new HashMap<String, String>();

					// Both keys are required per element; a missing one skips that element and
					// keeps the others.
					row.put(SfidaController.TAG_INTERVALLO,
							t.getString(SfidaController.TAG_INTERVALLO));
					row.put(SfidaController.TAG_MINIMO,
							t.getString(SfidaController.TAG_MINIMO));

					result.add(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return result;

	}

	/**
	 * Lists tournaments for a user. Unlike the challenge lists, the path is fixed and the user id
	 * goes in the form body.
	 */
	public ArrayList<HashMap<String, String>> getListaTornei(Long idutente)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		ArrayList<HashMap<String, String>> tornei = new ArrayList<HashMap<String, String>>();

		String url = DaGame.urlServer.concat("sfide/get_lista_torneo.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The key here is lower-case "idutente", while the challenge-creation requests send
		// "idUtente".
		params.add(new BasicNameValuePair("idutente", String.valueOf(idutente)));

		JSONArray jsonArray = jsonParser
				.makeHttpRequestForArray(url, "POST", params);
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {

				try {

					JSONObject t;
					t = (JSONObject) jsonArray.get(i);

					HashMap<String, String> row = new HashMap<String, String>();

					row.put(SfidaController.TAG_IDTORNEO,
							t.getString(SfidaController.TAG_IDTORNEO));
					row.put(SfidaController.TAG_CATEGORIA,
							t.getString(SfidaController.TAG_CATEGORIA));
					// Stored under TAG_STATO, whose key is also "stato", so callers may read it
					// through either constant.
					row.put(SfidaController.TAG_STATO,
							t.getString(SfidaController.TAG_STATO));
					tornei.add(row);
				}

				catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return tornei;

	}

	/**
	 * Returns the standings of one tournament: one row per element, all values as Strings, kept in
	 * the server's order.
	 */
	public ArrayList<HashMap<String, String>> getInfoTorneo(Long idTorneo)
			throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		// Fixed path as in getListaTornei; the tournament id travels only as the "idtorneo" form
		// parameter.
		String url = DaGame.urlServer.concat("sfide/get_info_torneo.do");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("idtorneo", String.valueOf(idTorneo)));

		JSONArray jsonArray = jsonParser
				.makeHttpRequestForArray(url, "POST", params);
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {

				try {

					JSONObject t;
					t = (JSONObject) jsonArray.get(i);

					HashMap<String, String> row = new HashMap<String, String>();

					// Callers read standings through these constants. TAG_PUNTEGGIO is the plain
					// score key, distinct from the per-player score keys used by closed
					// challenges.
					row.put(SfidaController.TAG_USERNAME,
							t.getString(SfidaController.TAG_USERNAME));
					row.put(SfidaController.TAG_POSIZIONE,
							t.getString(SfidaController.TAG_POSIZIONE));
					row.put(SfidaController.TAG_PUNTEGGIO,
							t.getString(SfidaController.TAG_PUNTEGGIO));
					row.put(SfidaController.TAG_FACEBOOKID,
							t.getString(SfidaController.TAG_FACEBOOKID));
					row.put(SfidaController.TAG_IDUTENTE,
							t.getString(SfidaController.TAG_IDUTENTE));
					row.put(SfidaController.TAG_CONNESSO,
							t.getString(SfidaController.TAG_CONNESSO));
					result.add(row);
				}

				catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return result;

	}

	/**
	 * Unlike every other method here, it declares no checked exception: every failure, network
	 * ones included, is caught and turned into 0.
	 */
	public int chiudiTorneo(Long idTorneo) {

		try {
			String url = DaGame.urlServer.concat("sfide/chiudi_torneo.do");

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idtorneo", String
					.valueOf(idTorneo)));

			// The long returned by the server is discarded, so a result of 1 means only that the
			// request finished without throwing, not any particular server outcome.
			jsonParser.makeHttpRequestForLong(url, "POST", params);

			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a NullPointerException from a null idTorneo path or parser
			// result, lands here after its stack trace is printed.
			return 0;
		}

	}

}
