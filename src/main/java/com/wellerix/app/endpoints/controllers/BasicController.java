/*
 * Answers requests to "/" with an empty response body; the mapping names no method, so any HTTP
 * method reaches it.
 */
package com.wellerix.app.endpoints.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class BasicController {

    @RequestMapping("/")
    @ResponseBody
    public String get(){
        return "";
    }

}
