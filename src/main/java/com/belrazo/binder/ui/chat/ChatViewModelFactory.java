package com.belrazo.binder.ui.chat;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Returns the given instance for every requested class, so the provider hands out the shared
 * model. With null, creation falls back to the default factory.
 */
public class ChatViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private ChatViewModel viewModel;

    public ChatViewModelFactory(ChatViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (viewModel != null) {
            return (T) viewModel;
        } else {
            return super.create(modelClass);
        }
    }

}
