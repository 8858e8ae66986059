package core;

import android.text.TextUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns a meeting's repeat settings (RepeatEntity) into an iCalendar RRULE (RFC 5545) and back,
 * e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=20261231T235959Z". The callers reach the one
 * converter under several names (getConverter, getRepeatConverter, getRRuleConverter, getProvider).
 */
public class ICalFactory {

    /** Weekday names as RepeatEntity keeps them, in the order of the RRULE day codes below. */
    static final List<String> DAY_NAMES = Arrays.asList(
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");
    static final List<String> DAY_CODES = Arrays.asList("SU", "MO", "TU", "WE", "TH", "FR", "SA");

    private final RRuleConverter converter = new RRuleConverter();

    public RRuleConverter getConverter() {
        return converter;
    }

    public RRuleConverter getRepeatConverter() {
        return converter;
    }

    public RRuleConverter getRRuleConverter() {
        return converter;
    }

    public RRuleConverter getParser() {
        return converter;
    }

    public RRuleConverter getProvider() {
        return converter;
    }

    public static class RRuleConverter {

        private static SimpleDateFormat untilFormat() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        /** The RRULE for the entity, or "" when it does not repeat (null entity or freqType 0). */
        public String toRRule(RepeatEntity entity) {
            if (entity == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            switch (entity.getFreqType()) {
                case RepeatEntity.FREQ_DAILY:
                    sb.append("FREQ=DAILY");
                    break;
                case RepeatEntity.FREQ_WEEKLY:
                    sb.append("FREQ=WEEKLY");
                    break;
                case RepeatEntity.FREQ_MONTHLY:
                    sb.append("FREQ=MONTHLY");
                    break;
                default:
                    return "";
            }
            if (entity.getInterval() > 1) {
                sb.append(";INTERVAL=").append(entity.getInterval());
            }
            List<String> days = entity.getSelectDays();
            if (days != null && !days.isEmpty()) {
                List<String> parts = new ArrayList<>();
                for (String day : days) {
                    if (entity.getFreqType() == RepeatEntity.FREQ_WEEKLY) {
                        int index = DAY_NAMES.indexOf(day.trim());
                        if (index >= 0) {
                            parts.add(DAY_CODES.get(index));
                        }
                    } else if (entity.getFreqType() == RepeatEntity.FREQ_MONTHLY) {
                        parts.add(day.trim());
                    }
                }
                if (!parts.isEmpty()) {
                    sb.append(entity.getFreqType() == RepeatEntity.FREQ_WEEKLY ? ";BYDAY=" : ";BYMONTHDAY=")
                            .append(TextUtils.join(",", parts));
                }
            }
            if (entity.getEndType() == RepeatEntity.END_ON_DATE && entity.getEndDate() != null) {
                sb.append(";UNTIL=").append(untilFormat().format(entity.getEndDate()));
            }
            return sb.toString();
        }

        /**
         * The entity an RRULE describes. An empty or unreadable rule gives a non-repeating entity
         * (freqType 0, never ends), never null. A leading "RRULE:" is accepted.
         */
        public RepeatEntity fromRRule(String rrule) {
            RepeatEntity entity = new RepeatEntity(RepeatEntity.FREQ_NEVER, RepeatEntity.END_NEVER);
            if (TextUtils.isEmpty(rrule)) {
                return entity;
            }
            String rule = rrule.trim();
            if (rule.toUpperCase(Locale.US).startsWith("RRULE:")) {
                rule = rule.substring(6);
            }
            String byDay = null;
            String byMonthDay = null;
            for (String part : rule.split(";")) {
                int eq = part.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
                String value = part.substring(eq + 1).trim();
                switch (key) {
                    case "FREQ":
                        if ("DAILY".equalsIgnoreCase(value)) {
                            entity.setFreqType(RepeatEntity.FREQ_DAILY);
                        } else if ("WEEKLY".equalsIgnoreCase(value)) {
                            entity.setFreqType(RepeatEntity.FREQ_WEEKLY);
                        } else if ("MONTHLY".equalsIgnoreCase(value)) {
                            entity.setFreqType(RepeatEntity.FREQ_MONTHLY);
                        }
                        break;
                    case "INTERVAL":
                        try {
                            entity.setInterval(Math.max(1, Integer.parseInt(value)));
                        } catch (NumberFormatException ignored) {
                            // keeps the default interval of 1
                        }
                        break;
                    case "BYDAY":
                        byDay = value;
                        break;
                    case "BYMONTHDAY":
                        byMonthDay = value;
                        break;
                    case "UNTIL":
                        Date until = parseUntil(value);
                        if (until != null) {
                            entity.setEndDate(until);
                            entity.setEndType(RepeatEntity.END_ON_DATE);
                        }
                        break;
                    default:
                        break;
                }
            }
            List<String> days = new ArrayList<>();
            if (entity.getFreqType() == RepeatEntity.FREQ_WEEKLY && byDay != null) {
                for (String code : byDay.split(",")) {
                    String c = code.trim().toUpperCase(Locale.US);
                    // drops an ordinal prefix such as "1MO"
                    c = c.length() > 2 ? c.substring(c.length() - 2) : c;
                    int index = DAY_CODES.indexOf(c);
                    if (index >= 0) {
                        days.add(DAY_NAMES.get(index));
                    }
                }
            } else if (entity.getFreqType() == RepeatEntity.FREQ_MONTHLY && byMonthDay != null) {
                for (String d : byMonthDay.split(",")) {
                    if (!d.trim().isEmpty()) {
                        days.add(d.trim());
                    }
                }
            }
            entity.setSelectDays(days);
            return entity;
        }

        private static Date parseUntil(String value) {
            try {
                if (value.length() == 8) {
                    SimpleDateFormat dateOnly = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    dateOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return dateOnly.parse(value);
                }
                return untilFormat().parse(value.endsWith("Z") ? value : value + "Z");
            } catch (ParseException e) {
                return null;
            }
        }

        public String toRule(RepeatEntity entity) {
            return toRRule(entity);
        }

        public RepeatEntity parseRepeat(String rrule) {
            return fromRRule(rrule);
        }

        public RepeatEntity fromRule(String rule) {
            return fromRRule(rule);
        }

        public String formatRRule(RepeatEntity entity) {
            return toRRule(entity);
        }

        public RepeatEntity parseRRule(String rule) {
            return fromRRule(rule);
        }
    }
}
