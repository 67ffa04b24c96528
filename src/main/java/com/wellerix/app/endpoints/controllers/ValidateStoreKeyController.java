/*
 * Validates a stored key by passing the request's alias, passphrase and private key reference to
 * ValidateRSAKeyTask, running it, and wrapping its result in the response DTO; the class is marked
 * deprecated.
 */
package com.wellerix.app.endpoints.controllers;

import com.wellerix.app.endpoints.controllers.serialization.request.ValidateKeyRequestDTO;
import com.wellerix.app.endpoints.controllers.serialization.response.ValidateKeyResponseDTO;
import com.wellerix.app.tasks.maintenance.ValidateRSAKeyTask;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Deprecated
public class ValidateStoreKeyController {

    /**
     * No method is named, so any HTTP method is accepted, and with no catch here any exception
     * from the task goes to Spring's error handling.
     */
    @RequestMapping("/validate")
    @ResponseBody
    public ValidateKeyResponseDTO validateKey(@RequestBody ValidateKeyRequestDTO request){
        ValidateRSAKeyTask task = new ValidateRSAKeyTask(request.getAlias(), request.getPassphrase(), request.getPrivateKeyReference());
        ValidateRSAKeyTask.ValidateRSAKeyTaskResult result = task.perform();
        return new ValidateKeyResponseDTO(result);
    }
}
