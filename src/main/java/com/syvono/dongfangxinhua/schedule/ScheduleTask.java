/*
 * Runs the payment-status sync on a daily cron schedule. The class is registered only when the
 * spel.scheduling property is present and not set to false.
 */
package com.syvono.dongfangxinhua.schedule;

import com.syvono.dongfangxinhua.service.PayService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "spel.scheduling")
public class ScheduleTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduleTask.class);

    @Autowired
    PayService payService;

    /**
     * Spring cron fields run second, minute, hour, so this fires daily at 01:00:00. Exceptions are
     * printed and not rethrown.
     */
    @Scheduled(cron =" 0 0 1 * * ? ")
    public void syncPayStatus(){
        try {
            payService.syncPayStatus();
        }catch (Exception e){
           e.printStackTrace();
        }

    }

    @Scheduled(cron =" 0 5 1 * * ? ")
    public void syncErpStatus(){
    }
}
