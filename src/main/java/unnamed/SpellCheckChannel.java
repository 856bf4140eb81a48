/*
 * Turns a check request into a sentence-suggestions query on a spell-checker session, and when the
 * service calls back it answers the one pending MethodResult with the typo ranges. The session is
 * kept while the locale stays the same, and is closed and replaced when the locale changes.
 * pending links a request to its callback and is emptied before the reply, so the next check may
 * start.
 */
package unnamed;

import android.content.Context;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks a text with the phone's spell checker and answers the UI with the misspelled ranges:
 * a list of {startIndex, endIndex, suggestions}.
 */
public class SpellCheckChannel implements SpellCheckerSession.SpellCheckerSessionListener {
	/**
	 * Null when the system has no text services manager; every check then gets the error reply.
	 */
	private final TextServicesManager services;
	private SpellCheckerSession session;
	private String sessionLocale;
	private MethodResult pending;

	public SpellCheckChannel(Context context) {
		services = (TextServicesManager) context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
	}

	/** One check at a time: another while one runs throws IllegalStateException. */
	public void initiateSpellCheck(String locale, String text, MethodResult result) {
		if (pending != null) {
			throw new IllegalStateException("A spell check is already running");
		}
		// A null session fails this test again, so a locale with no spell checker is retried on
		// each call.
		if (session == null || !locale.equals(sessionLocale)) {
			if (session != null) {
				session.close();
			}
			session = services == null ? null : services.newSpellCheckerSession(null, Locale.forLanguageTag(locale), this, true);
			sessionLocale = locale;
		}
		if (session == null) {
			result.error("error", "No spell checker for " + locale, null);
			return;
		}
		pending = result;
		// At most 5 suggestions are asked for each word.
		session.getSentenceSuggestions(new TextInfo[] {new TextInfo(text)}, 5);
	}

	@Override
	public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
		List<Map<String, Object>> spans = new ArrayList<>();
		for (SentenceSuggestionsInfo sentence : results) {
			for (int i = 0; sentence != null && i < sentence.getSuggestionsCount(); i++) {
				SuggestionsInfo info = sentence.getSuggestionsInfoAt(i);
				// Only words flagged as looking like a typo become spans; words without that flag
				// are skipped.
				if ((info.getSuggestionsAttributes() & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) == 0) {
					continue;
				}
				List<String> words = new ArrayList<>();
				for (int k = 0; k < info.getSuggestionsCount(); k++) {
					words.add(info.getSuggestionAt(k));
				}
				// Offsets are within the checked text: a typo at offset 4 with length 3 gives
				// startIndex 4 and endIndex 7.
				int start = sentence.getOffsetAt(i);
				spans.add(Maps.mapOf(new Pair("startIndex", start), new Pair("endIndex", start + sentence.getLengthAt(i)), new Pair("suggestions", words)));
			}
		}
		// pending is emptied before the reply, so a check started from inside the reply is not
		// refused.
		MethodResult result = pending;
		pending = null;
		result.success(spans);
	}

	/** Only sentence checks are asked for. */
	@Override
	public void onGetSuggestions(SuggestionsInfo[] results) {
	}
}
