package com.jalletro.looknread.domain.interactor;

/**
 * Deletes the generated audio of every bookmark and resets their audio sizes.
 */
public interface ClearGeneratedAudiosInteractor {

    void execute();

    interface Callback {
        void onGeneratedAudiosCleared(final Boolean cleared);
    }
}
