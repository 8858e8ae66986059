package com.belrazo.mepwl.login

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import app.taldanix.PendingFlowTagUtil

import app.meet.BinderLoader

import app.util.ActivityAction
import app.util.TaskQueue

import cf.FeatureUtils
import app.common.PendingTask

import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity
import com.belrazo.mepsdk.internal.landing.MainActivity

import util.LoginUtils

import app.core.AppContext

object LoginRouter {
    @JvmStatic
    fun routeAfterLogin(bundle: Bundle?) {
        bundle?.let {
            val nextTaskIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("next_task_intent", Intent::class.java)
            } else {
                bundle.getParcelable<Parcelable>("next_task_intent") as? Intent
            }
            val appLink = bundle.getBundle("app_link")
            val pendingTask: PendingTask? = if (bundle.containsKey("pending_task")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("pending_task", PendingTask::class.java)
                } else {
                    bundle.getParcelable<Parcelable>("pending_task") as? PendingTask
                }
            } else {
                if (BinderLoader.getInstance().hasPendingUri()) {
                    PendingTask(200, BinderLoader.getInstance().getPendingUri()).apply {
                        setActive(true)
                        setHandled(true)
                    }
                } else {
                    null
                }
            }
            val context = AppContext.getContext()
            if (PendingFlowTagUtil.hasPendingFlow(context)) {
                // Handle pending flow if exists
                TaskQueue.getInstance().enqueue(
                    object : ActivityAction() {
                        override fun canRun(activity: Activity?): Boolean {
                            return activity is MainActivity
                                    || BinderNavigator.getActivityClass(DashboardActivity::class.java)
                                .isInstance(activity)
                        }

                        override fun run(activity: Activity?) {
                            activity?.let {
                                PendingFlowTagUtil.launchPendingFlow(it)
                            }
                        }
                    }
                )
            } else if (nextTaskIntent != null) {
                // Execute the existing next task
                TaskQueue.getInstance().enqueue(
                    object : ActivityAction() {
                        override fun canRun(activity: Activity?): Boolean {
                            return activity is MainActivity
                                    || BinderNavigator.getActivityClass(DashboardActivity::class.java)
                                .isInstance(activity)
                        }

                        override fun run(activity: Activity?) {
                            activity?.let {
                                it.startActivity(nextTaskIntent)
                            }
                        }
                    }
                )
            } else if (appLink != null) {
                // Handle AppLink
                TaskQueue.getInstance().enqueue(
                    object : ActivityAction() {
                        override fun canRun(activity: Activity): Boolean {
                            return activity is MainActivity
                                    || BinderNavigator.getActivityClass(DashboardActivity::class.java)
                                .isInstance(activity)
                        }

                        override fun run(activity: Activity) {
                            FeatureUtils.handleAppLink(appLink)
                        }
                    }
                )
            } else if (pendingTask != null) {
                // Handle pending task
                TaskQueue.getInstance().enqueue(
                    object : ActivityAction() {
                        override fun canRun(activity: Activity?): Boolean {
                            return activity is MainActivity
                                    || BinderNavigator.getActivityClass(DashboardActivity::class.java)
                                .isInstance(activity)
                        }

                        override fun run(activity: Activity?) {
                            pendingTask?.let {
                                if (it.isValid()) {
                                    if (it.isActive()) {
                                        it.setActive(false)
                                        LoginUtils.processPendingTask(activity, it)
                                    } else {
                                        FeatureUtils.handlePendingTask(it)
                                    }
                                } else if (it.hasIntent() && activity != null) {
                                    activity.startActivity(
                                        it.getIntent(),
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
