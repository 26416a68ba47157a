/*
 * Initializes FileRepository with the application's real path when the system starts, and does
 * nothing on shutdown.
 */
package com.eldero.filerepository.start;

import com.eldero.common.BaseInfo;
import com.eldero.common.delegate.OnSystemStartDelegate;
import com.eldero.filerepository.FileRepository;

import org.springframework.stereotype.Component;

@Component("com.eldero.filerepository.start.OnSystemStart")
public class OnSystemStart implements OnSystemStartDelegate {
    @Override
    public void onDestroyed() {

    }
    @Override
    public void onStart() {
        FileRepository.init(BaseInfo.getRealPath());
    }
}
