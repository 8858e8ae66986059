package meet

/** One day of a meeting request's free time slots, as the date picker lists them. */
typealias Availability = schedule.DateAvailability
