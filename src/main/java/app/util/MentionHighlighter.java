/*
 * Adds styling spans, in place, to every case-insensitive occurrence of known mention texts in a
 * SpannableStringBuilder. Mention texts are "@" plus a team name, kept in a static map keyed by
 * team id. Whenever the map is empty, a call starts a UserTeamsInteractor load and registers a
 * listener that keeps the map in step with team updates, adds and removals. Team mentions are
 * highlighted only after the load callback has filled the map; the current user's "@" display name
 * is always added. clearCache empties the map, so the next call loads again.
 */
package app.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import theme.ThemeColors;

import app.model.Team;
import app.model.User;

import app.config.ColorRes;

import app.meet.BinderListInteractor;
import app.meet.UserTeamsInteractor;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionHighlighter {
    /**
     * Keyed by team id, so a renamed team replaces its old text instead of adding a second one.
     */
    private static HashMap<String, String> mentionTexts = new HashMap<>();

    public static SpannableStringBuilder highlightMentions(SpannableStringBuilder spannableText, HighlightStyle style) {
        // If the load finds no teams, the map stays empty and each later call starts another load.
        if (mentionTexts.isEmpty()) {
            UserTeamsInteractor downloader = new UserTeamsInteractor();
            downloader.setChangeListener(new BinderListInteractor.ChangeListener<Team>() {
                @Override
                public void onUpdate(Collection<Team> updateList) {
                    for (Team team : updateList) {
                        mentionTexts.put(team.getId(), "@" + team.getName());
                    }
                }

                @Override
                public void onAdd(Collection<Team> addList) {
                    for (Team team : addList) {
                        // Ids already in the cache are rewritten; teams first seen here are
                        // added.
                        if (mentionTexts.keySet().contains(team.getId())) {
                            mentionTexts.remove(team.getId());
                            mentionTexts.put(team.getId(), "@" + team.getName());
                        } else {
                            mentionTexts.put(team.getId(), "@" + team.getName());
                        }
                    }
                }

                @Override
                public void onRemove(Collection<Team> removeList) {
                    for (Team team : removeList) {
                        mentionTexts.remove(team.getId());
                    }
                }
            });
            downloader.load(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> teams) {
                    if (teams != null) {
                        for (Team team : teams) {
                            mentionTexts.put(team.getId(), "@" + team.getName());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
        // Snapshot of the cached texts at this moment; later listener changes do not affect this
        // call.
        List<String> list = new ArrayList<>(mentionTexts.values());
        return applyHighlight(spannableText, style, list);
    }

    private static SpannableStringBuilder applyHighlight(SpannableStringBuilder spannableText, HighlightStyle style, List<String> mentionTexts) {
        User myself = SessionManager.getInstance().getCurrentUser();
        // Copied so adding the user's own name leaves the passed list unchanged.
        List<String> list = new ArrayList<>(mentionTexts);
        list.add("@" + myself.getDisplayName());

        for (String text : list) {
            // Positions are found against the current text. setSpan does not change characters, so
            // positions stay valid across iterations.
            String originalText = spannableText.toString();
            List<Integer> startPositions = new ArrayList<>();
            List<Integer> endPositions = new ArrayList<>();
            int occurrences = 0;

            // Pattern.quote makes regex characters in names match literally. Overlapping texts
            // such as "@Ann" and "@Anna" both get spans.
            Pattern pattern = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(originalText);
            while (matcher.find()) {
                startPositions.add(matcher.start());
                endPositions.add(matcher.end());
                occurrences++;
            }

            for (int i = 0; i < occurrences; i++) {
                // BRANDING_BACKGROUND sets a background span and a text colour span on each match,
                // and BOLD sets one typeface span. Any other style, including null, leaves the
                // text unstyled.
                if (style == HighlightStyle.BRANDING_BACKGROUND) {
                    spannableText.setSpan(new BackgroundColorSpan(ThemeColors.getInstance().getBrandingColor()), startPositions.get(i), endPositions.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableText.setSpan(new ForegroundColorSpan(AppContext.getColor(ColorRes.branding_text)), startPositions.get(i), endPositions.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (style == HighlightStyle.BOLD) {
                    spannableText.setSpan(new CustomTypefaceSpan(Typeface.create("sans-serif-medium", Typeface.BOLD)), startPositions.get(i), endPositions.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableText;
    }

    public static void clearCache() {
        // Empties the map, so the next highlight call starts a fresh team load.
        mentionTexts.clear();
    }
}
