/*
 * Runs once at startup, after the Spring context is ready, in the position that the value 50 gives
 * it among application runners. It starts the Feign push worker and the Redis write worker on the
 * shared pool, then resets the stored link states of the platforms returned by getPlatform("", 1).
 * Platforms whose mainClient is 2 only have their stored statuses set to 0. The others get main
 * status 10, branch status 0 and branchServer 1, and are put into the T809Manager cache.
 */
package com.zw.eureka809.component;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.redis.RedisHelper;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.FeginQueue;
import com.zw.eureka809.queue.RedisQueue;
import com.zw.eureka809.work.FeginWorker;
import com.zw.eureka809.work.RedisWorker;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @description: 服务启动配置任务
 */
@Component
@Order(50)
public class ConfigStart implements ApplicationRunner {

	@Autowired
	private FeginClient feginClient;

	@Autowired
	private F3ExecutorPoolCom f3ExecutorPoolCom;

	@Autowired
	private FeginQueue feginQueue;

	@Autowired
	private T809Manager t809Manager;

	@Autowired
	private T809SettingDao t809SettingDao;

	@Autowired
	private RedisQueue redisQueue;

	@Autowired
	private RedisHelper redisHelper;

	@Override
	public void run(ApplicationArguments applicationArguments) throws Exception {

		// 启动时执行
		// 启动fegin推送工作线程
		FeginWorker feginWorker = new FeginWorker(feginQueue, feginClient);
		// Both workers go through executeRunnable, which records them under these names for
		// getExecutors.
		f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("FEGIN-数据推送-worker", feginWorker);
		// 启动redis写入工作线程
		f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("REDIS-数据写入-worker", new RedisWorker(redisQueue, redisHelper));

		// 程序重启，先将需要连接记录置位
		List<T809PlatformParam> t809PlatformParamList = t809SettingDao.getPlatform("", 1);
		if (CollectionUtils.isEmpty(t809PlatformParamList)) {
			return;
		}
		t809PlatformParamList.stream().forEach(plate -> {
			// Each platform has its own try block, so an exception from one, such as a failed
			// update, is swallowed and the loop moves on to the next.
			try {
				// Platforms flagged as stopped are left untouched, both in storage and in the
				// cache.
				if (plate.isStopMain()) {
					// 停止连接平台禁止将平台状态恢复
					return;
				}
				if(Objects.equals(plate.getMainClient(), 2)){
                    // 服务器端时，将重连状态、主链路状态和分链路状态置0
                    t809SettingDao.updateMainClientStatus(plate.getId(), 0);
                    t809SettingDao.updateMainStatus(plate.getId(), 0);
                    t809SettingDao.updateBranchStatus(plate.getId(), 0);
                    return;
                }
				// The stored row and the in-memory object get the same values, so the cached copy
				// matches storage.
				t809SettingDao.updateMainStatus(plate.getId(), 10);
				t809SettingDao.updateBranchStatus(plate.getId(), 0);
				plate.setMainStatus(10);
				plate.setBranchStatus(0);
				plate.setBranchServer(1);
				t809Manager.putT809PlatformParam(plate);
			} catch (Exception e) {
				// 忽略单个平台的处理异常
			}
		});
	}
}
