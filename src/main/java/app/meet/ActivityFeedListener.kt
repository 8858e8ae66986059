/*
 * Callback contract that receives batches of feeds that were added, updated or deleted.
 */
package app.meet

import app.model.Feed

interface ActivityFeedListener {
    fun onActivitiesUpdated(activities: List<Feed>)
    fun onActivitiesDeleted(activities: List<Feed>)
    fun onActivitiesAdded(activities: List<Feed>)
}
