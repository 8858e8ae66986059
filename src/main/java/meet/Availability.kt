package meet

import schedule.DateAvailability

/** One day of a meeting request's free time slots, as the date picker lists them. */
typealias Availability = DateAvailability
